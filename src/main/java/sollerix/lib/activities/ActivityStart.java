/*
 * Start screen that routes the user to the app's other activities, starts adventure or offline-map
 * downloads at startup, and repeatedly prompts for registration. onCreate wires the optional image
 * buttons, the marquee and the StartMenu to two dispatchers, onStartButtonClicked and
 * onMenuItemSelected, and then runs checkStartupState. That check compares the stored app version
 * and adventure ids with the current build to choose between a delayed adventure download and an
 * offline-map check. Orientation is locked while a DownloadDialog is shown and restored in the
 * listener callbacks. A TimeReceiver, registered in onResume and unregistered in onPause, reopens
 * the register dialog until registration completes.
 */
package sollerix.lib.activities;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.hooks.ActivityHooks;
import sollerix.lib.controls.StartMenu;
import sollerix.lib.controls.VerticalTextView;
import sollerix.lib.download.DownloadDialog;
import sollerix.lib.download.DownloadStatus;
import sollerix.lib.download.DownloadType;
import sollerix.lib.download.MapLoader;
import sollerix.lib.download.TileDownloadService;
import sollerix.lib.files.Storage;
import sollerix.lib.help.HelpLauncher;
import sollerix.lib.maps.map.MapCatalog;
import sollerix.lib.settings.ActivityPreference;
import sollerix.lib.settings.Preferences;
import sollerix.lib.utils.DialogUtils;
import sollerix.lib.utils.TimeReceiver;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import java.io.File;
import java.util.Locale;

public class ActivityStart extends FragmentActivity implements ActivityHooks.ActivityHookListener, StartMenu.StartMenuListener,
		DownloadDialog.DownloadListener {

	/**
	 * Set in onCreate and cleared in onBackPressed, so callers get null once the start screen has
	 * been finished through the back key.
	 */
	private static ActivityStart instance;

	public static ActivityStart getInstance() {
		return instance;
	}

	/**
	 * Action codes from 1 to 6, one per start-screen button; onStartButtonClicked maps each code
	 * to its open method.
	 */
	private final int sponsorAction = 1;
	private final int favoritesAction = 2;
	private final int dataAction = 3;
	private final int nearMeAction = 4;
	private final int settingsAction = 5;
	private final int appInfoAction = 6;

	/**
	 * Created only when the app is unregistered, and set back to null by onRegistrationDone.
	 */
	private TimeReceiver timeReceiver;

	/**
	 * Marks the launched activity with a "start_from_start" extra; the menu actions use newIntent
	 * instead and do not add it.
	 */
	private Intent newStartIntent(Class<?> cls) {
		Intent intent = new Intent(this, cls);
		intent.putExtra("start_from_start", true);
		return intent;
	}

	/**
	 * The message is padded with a blank line above and below, and the dialog has only an OK
	 * button that simply closes it.
	 */
	private void showMessageDialog(String message) {

		View titleView = DialogUtils.createTitleView(getLayoutInflater(), R.drawable.ic_launcher, getString(R.string.app_name));

		new android.app.AlertDialog.Builder(this).setMessage("\n" + message + "\n").setPositiveButton(R.string.label_ok, null).setCustomTitle(titleView).show();
	}

	/**
	 * Counts silent non-forced calls; the counter cycles from 0 to 10, so starting at 0 the dialog
	 * appears on every 11th call of showRegisterDialog(false).
	 */
	private int registerTapCount = 0;

	/**
	 * A forced call shows the dialog at once and leaves the counter unchanged; a non-forced call
	 * only counts until the counter has reached 10, then resets it to 0 and shows the dialog.
	 */
	private void showRegisterDialog(boolean force) {
		if (!force) {
			if (registerTapCount < 10) {
				registerTapCount++;
				return;
			}
			registerTapCount = 0;
		}

		RegisterDialog registerDialog = new RegisterDialog();
		registerDialog.setCallback(new RegisterDialog.RegisterCallback() {
			@Override
			public void onRegistered() {
				onRegistrationDone();
			}
		});
		registerDialog.show(getFragmentManager(), "Register");

	}

	private Intent newIntent(Class<?> cls) {
		return new Intent(this, cls);
	}

	/**
	 * Created on the thread that constructs the activity, normally the UI thread, so the delayed
	 * download check runs there.
	 */
	private Handler uiHandler = new Handler();

	/**
	 * Any scheduled download check is dropped first, so leaving the screen through a button does
	 * not open the download dialog on top of the new activity.
	 */
	private void onStartButtonClicked(int action) {
		cancelPendingCallbacks();

		if (action == sponsorAction) {
			openSponsorLink();
		}
		else if (action == favoritesAction) {
			openFavorites();
		}
		else if (action == dataAction) {
			openData();
		}
		else if (action == nearMeAction) {
			openNearMe();
		}
		else if (action == settingsAction) {
			openSettings();
		}
		else if (action == appInfoAction) {
			openHelp();
		}
	}

	private void openHelp() {
		HelpLauncher.open(this);
	}

	private void openFavorites() {
		startActivity(newStartIntent(ActivityFavorites.class));
	}

	private void openData() {
		startActivity(newStartIntent(ActivityData.class));
	}

	private void openNearMe() {
		Intent intent = newStartIntent(ActivityFavorites.class);
		intent.putExtra("is_near", true);

		startActivity(intent);
	}

	private void openSettings() {
		startActivity(newStartIntent(ActivityPreference.class));
	}

	private void openSponsorLink() {
		startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(getString(R.string.http_sponsor))));
	}

	@Override
	public void onMenuItemSelected(int itemId) {

		// Cancels a pending download check, as in onStartButtonClicked.
		cancelPendingCallbacks();

		if (itemId == R.id.action_adventures) {
			openAdventures();
		}
		else if (itemId == R.id.action_pois) {
			openPois();
		}
		else if (itemId == R.id.action_maps) {
			openMap();
		}
		else if (itemId == R.id.action_app_info) {
			openAppInfo();
		}
	}

	private void openAppInfo() {
		startActivity(AppBase.getInstance().getServices().createIntent(this));
	}

	private void openMap() {
		startActivity(newIntent(ActivityMap.class));
	}

	private void openPois() {
		startActivity(newIntent(ActivityPois.class));
	}

	private void openAdventures() {
		// Sites apps open ActivitySites, and every other app type opens ActivityAdventures.
		startActivity(newIntent(Shared.AppConfig.getAppType() == Shared.AppType.Sites ? ActivitySites.class : ActivityAdventures.class));
	}

	private Runnable pendingRunnable;
	private Handler handler;

	/**
	 * Runs only when the feature is enabled. Non-Sites apps download whenever no adventure ids are
	 * stored or the stored version differs from the current one; otherwise they check offline
	 * maps. Sites apps download only when the current version code is greater than the stored one.
	 */
	private void checkStartupState() {

		if (AppBase.getInstance().isFeatureEnabled()) {

			if (Shared.AppConfig.getAppType() != Shared.AppType.Sites) {

				// An empty id list means no adventures were ever downloaded, so the last-download
				// marker is reset and a download is scheduled.
				if (Preferences.getInstance().getAdventureIds().length > 0) {

					// An equal version means adventures are already current, so only offline maps
					// are checked; any other version, including a downgrade, downloads again.
					if (AppBase.getConfig().getVersionCode() == Preferences.getAppVersion()) {
						checkOfflineMaps();
					}
					else {
						// Download new adventures
						Preferences.getInstance().resetLastDownload();

						postDownloadCheck();

					}

				}
				else {
					// Download adventures
					Preferences.getInstance().resetLastDownload();

					postDownloadCheck();

				}

			}
			else if (AppBase.getConfig().getVersionCode() > Preferences.getAppVersion()) {

				// For example, a stored version of 3 and a current build of 4 schedules a
				// download, while 4 against 4 does nothing.
				postDownloadCheck();

			}

		}
		// Runs on every path, including a disabled feature, so the next start compares against
		// this build.
		Preferences.setAppVersion(AppBase.getConfig().getVersionCode());
	}

	/**
	 * Stays true until downloadCheckTask actually runs. cancelPendingCallbacks does not clear it,
	 * so a check cancelled by navigation is posted again in onResume.
	 */
	private boolean downloadCheckPending;

	/**
	 * Removing the task before posting keeps only one check queued, and repeated calls restart the
	 * 500 ms delay.
	 */
	private void postDownloadCheck() {
		downloadCheckPending = true;
		uiHandler.removeCallbacks(downloadCheckTask);
		uiHandler.postDelayed(downloadCheckTask, 500);
	}

	/**
	 * Clears the pending flag before starting the download so that a later onResume does not
	 * schedule it again.
	 */
	private final Runnable downloadCheckTask = new Runnable() {
		@Override
		public void run() {
			downloadCheckPending = false;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					downloadAdventures();
				}
			});
		}
	};

	/**
	 * Does nothing when Preferences reports no connection, and the pending flag has already been
	 * cleared by then.
	 */
	private void downloadAdventures() {

		if (Preferences.getInstance().isConnected()) {
			File adventures = Storage.getFile("adventures");

			// Any old adventures file is deleted before the download. If no file exists, its
			// parent directory is created when missing.
			if (adventures.exists()) {
				adventures.delete();
			}
			else if (!adventures.getParentFile().exists()) {
				adventures.getParentFile().mkdirs();
			}

			// The download writes to the adventures file's absolute path and passes the device
			// language code, for example "en".
			DownloadType data = new DownloadType(DownloadType.Type.Adventures, getString(R.string.label_downloading_adventures), adventures.getAbsolutePath(), 0, Locale.getDefault()
					.getLanguage());
			data.url = String.format("https://203.0.113.10/guide/php/get_adventures_by_tag_android.php?tag=%s", AppBase.getAppId());

			// Locked until onDownloadChosen or onDownloadError calls applyRotationDefault.
			Shared.lockOrientation(this);

			DownloadDialog downloadDialog = new DownloadDialog();
			downloadDialog.setDownloadType(data);
			downloadDialog.show(getFragmentManager(), "DownloadAdventures");

		}
	}

	/**
	 * Removes the queued download check. The handler and pendingRunnable pair is released only
	 * when both are set.
	 */
	private void cancelPendingCallbacks() {
		uiHandler.removeCallbacks(downloadCheckTask);
		if (handler != null && pendingRunnable != null) {
			handler.removeCallbacks(pendingRunnable);
			handler = null;
			pendingRunnable = null;
		}
	}

	/**
	 * Shows the dialog once at once, then creates a receiver whose ticks feed the counting path.
	 * Receiving ticks starts only when onResume registers the receiver.
	 */
	private void registerTimeReceiver() {
		showRegisterDialog(true);

		timeReceiver = new TimeReceiver(new TimeReceiver.TimeTickListener() {

			@Override
			public void onTimeTick() {
				showRegisterDialog(false);

			}
		});

	}

	/**
	 * Exceptions are swallowed, so calling this twice, as onPause and onBackPressed can, or before
	 * registration, does not crash.
	 */
	private void unregisterTimeReceiver() {
		if (timeReceiver != null) {

			try {
				unregisterReceiver(timeReceiver);
			}
			catch (Exception e) {
				// ignored
			}
		}
	}

	/**
	 * Nulling the field stops onResume from registering the receiver again, which ends the
	 * repeated prompts.
	 */
	private void onRegistrationDone() {
		unregisterTimeReceiver();
		timeReceiver = null;
	}

	/**
	 * Rotation is restored first on every result. The main service starts only for an adventures
	 * download whose file exists and that MapLoader.load turns into a non-null result.
	 */
	@Override
	public void onDownloadChosen(DownloadType data) {
		Shared.applyRotationDefault(this);

		// The path is the one set in downloadAdventures through DownloadType.
		File f = new File(data.filePath);
		if (f.exists()) {
			if (data.type == DownloadType.Type.Adventures) {
				if (MapLoader.load(f) != null) {
					AppBase.setServiceRunning(AppBase.getInstance().getMainIntent(), true);
				}
			}
		}

	}

	/**
	 * Skipped while TileDownloadService is running, after a download was stopped recently, or when
	 * the active tile source cannot be downloaded.
	 */
	public void checkOfflineMaps() {
		if (!TileDownloadService.isRunning()) {

			Preferences p = Preferences.getInstance();
			// The stopped flag is cleared before DownloadStatus is reloaded, so the reload sees
			// the download as allowed.
			if (!p.isDownloadStoppedRecently(false)) {

				if (MapCatalog.getInstance().getTileSource(Preferences.getActiveTileSource()).isDownloadable()) {

					boolean ask = AppBase.getInstance().isFeatureEnabled();

					if (ask) {
						boolean download = ask;

						if (download) {
							p.setDownloadStopped(false);
							DownloadStatus.load();

							// Running is checked again after the reload, so the service is started
							// only when DownloadStatus reports disabled and no service runs.
							if (!DownloadStatus.isEnabled() && !TileDownloadService.isRunning()) {
								AppBase.setServiceRunning(AppBase.getInstance().getTileDownloadIntent(), true);
							}

						}
					}

				}

			}

		}
	}

	/**
	 * Orientation is restored before the error text is shown in the app-titled dialog.
	 */
	@Override
	public void onDownloadError(String message) {
		Shared.applyRotationDefault(this);

		showMessageDialog(message);

	}

	@Override
	public void disableMenuKey() {
		Shared.applyRotationDefault(this);

	}

	@Override
	public void onCloseRequested() {
		super.finish();
	}

	@Override
	public boolean isHookActive() {
		return true;
	}

	/**
	 * Finishes directly rather than calling super.onBackPressed, after unregistering the receiver
	 * and clearing the static instance, then notifies ActivityHooks and schedules a cache clear.
	 */
	@Override
	public void onBackPressed() {
		unregisterTimeReceiver();
		instance = null;

		super.finish();

		ActivityHooks.onActivityFinished(this);

		AppBase.getInstance().scheduleClearCaches();

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Published before the layout and startup checks, so getInstance already returns this
		// activity while onCreate runs.
		instance = this;

		ActivityMap.updateTrackingUi();

		// The action bar is hidden because navigation here goes through the start buttons and the
		// StartMenu.
		getActionBar().hide();
		setContentView(R.layout.activity_start);

		((ViewStub) findViewById(R.id.viewStubStart)).inflate();

		View appName = findViewById(R.id.lblAppName);
		if (appName != null) {
			AppBase.getInstance().onVerticalTextCreated((VerticalTextView) appName);
		}

		// Each start button is optional in the layout and gets a listener only when found. The
		// sponsor image and the marquee both map to sponsorAction.
		View v = findViewById(R.id.imgSponsor);
		if (v != null) {
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onStartButtonClicked(sponsorAction);
				}
			});
		}

		v = findViewById(R.id.imgFavorites);
		if (v != null) {
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onStartButtonClicked(favoritesAction);

				}
			});
		}

		v = findViewById(R.id.imgData);
		if (v != null) {
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onStartButtonClicked(dataAction);
				}
			});
		}

		v = findViewById(R.id.imgNearMe);
		if (v != null) {
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onStartButtonClicked(nearMeAction);
				}
			});
		}

		v = findViewById(R.id.imgSettings);
		if (v != null) {
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onStartButtonClicked(settingsAction);
				}
			});
		}

		v = findViewById(R.id.imgAppInfo);
		if (v != null) {
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onStartButtonClicked(appInfoAction);
				}
			});
		}

		// A marquee scrolls only while its TextView is selected and on a single line, so both are
		// set along with the ellipsize mode.
		final TextView marquee = (TextView) findViewById(R.id.marqueeSponsor);
		if (marquee != null) {
			marquee.setEllipsize(TextUtils.TruncateAt.MARQUEE);
			marquee.setSelected(true);
			marquee.setSingleLine(true);
			marquee.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onStartButtonClicked(sponsorAction);
				}
			});
		}

		final StartMenu startMenu = (StartMenu) findViewById(R.id.startMenu);
		if (startMenu != null) {
			startMenu.setOnStartMenuOnClickListener(this);
		}

		// Runs after the views exist, because the startup check may open a DownloadDialog on this
		// activity.
		checkStartupState();

		ActivityHooks.onActivityCreated(this);

		// Registered apps never create a TimeReceiver, so the register dialog appears only for
		// unregistered ones.
		if (!AppBase.isRegistered()) {
			registerTimeReceiver();
		}

		AppBase.getInstance().getDataStore().onActivityAttached(this);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// The current activity is cleared on pause and set again in onResume.
		AppBase.setCurrentActivity(null);

		unregisterTimeReceiver();

	}

	@Override
	protected void onResume() {
		super.onResume();

		// Registration errors are ignored, for example when timeReceiver is null because the app
		// is registered.
		try {
			registerReceiver(timeReceiver, TimeReceiver.getIntentFilter());
		}
		catch (Exception e) {
			// ignored
		}

		AppBase.setActivityType(Shared.AppActivityType.Start);

		ActivityHooks.onActivityResumed();

		AppBase.setCurrentActivity(this);
		// Reschedules a download check that a button press cancelled before it ran.
		if (downloadCheckPending) {
			postDownloadCheck();
		}
	}
}
