package sollerix.lib.activities;

import sollerix.lib.AppBase;
import sollerix.lib.AppHooks;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.about.ActivityAbout;
import sollerix.lib.controls.StateButton;
import sollerix.lib.controls.VerticalLine;
import sollerix.lib.controls.floatingmenu.FloatingMenu;
import sollerix.lib.controls.popupmenu.PopupMenu;
import sollerix.lib.download.DownloadTask;
import sollerix.lib.drawer.DrawerToggle;
import sollerix.lib.gps.CoordinateConverter;
import sollerix.lib.gps.CoordinateFormatter;
import sollerix.lib.gps.GpsListener;
import sollerix.lib.gps.UtmFormatter;
import sollerix.lib.help.HelpLauncher;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventureItem;
import sollerix.lib.maps.data.adventures.AdventureItem2;
import sollerix.lib.maps.data.adventures.AdventureList;
import sollerix.lib.maps.data.adventures.AdventureMarker;
import sollerix.lib.maps.data.adventures.AdventurePoint2;
import sollerix.lib.maps.data.adventures.AdventureSource;
import sollerix.lib.maps.data.adventures.tasks.AdventureTasks;
import sollerix.lib.maps.layers.Compass;
import sollerix.lib.maps.layers.GridLayer;
import sollerix.lib.maps.layers.ItemMarkerLayer;
import sollerix.lib.maps.layers.LocationLayer;
import sollerix.lib.maps.layers.MarkerLayer;
import sollerix.lib.maps.layers.MarkerTapSource;
import sollerix.lib.maps.layers.PoiLayer;
import sollerix.lib.maps.layers.PoiMarkerLayer;
import sollerix.lib.maps.layers.RouteLayer;
import sollerix.lib.maps.layers.SignItem;
import sollerix.lib.maps.layers.SignLayer;
import sollerix.lib.maps.layers.SignMarkerLayer;
import sollerix.lib.maps.layers.SiteLayer;
import sollerix.lib.maps.layers.SvgBitmap;
import sollerix.lib.maps.layers.TrackLayer;
import sollerix.lib.maps.layers.TrackMarkerItem;
import sollerix.lib.maps.map.source.TileSource;
import sollerix.lib.maps.providers.ProviderListener;
import sollerix.lib.settings.Preferences;
import sollerix.lib.signs.ActivitySigns;
import sollerix.lib.signs.Sign;
import sollerix.lib.signs.SignLoader;
import sollerix.lib.signs.SignSelector;
import sollerix.lib.signs.work.WorkItemMarker;
import sollerix.lib.sites.SiteMarker;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.Tracker;
import sollerix.lib.tracking.TrackingService;
import sollerix.lib.utils.TimeReceiver;
import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.oscim.android.MapView;

public class ActivityMap extends FragmentActivity implements MapCommands.CommandListener,
		AppHooks.ActivityHooks.ActivityHookListener, DownloadTask.DownloadListener, GpsListener,
		AdventureSource.AdventureEvents, AdventureTasks.AdventureTaskListener, ProviderListener,
		SignLoader.SignListener, SignSelector.SignSelectionListener, Tracker.TrackerListener,
		TimeReceiver.TimeTickListener, org.oscim.map.b.a, org.oscim.map.b.b_2 {
	private VerticalLine verticalLine;
	private TextView coordinatesText;
	private StateButton stateButton;
	private TextView altitudeText;
	private GridLayer gridLayer;
	private TextView distanceText;
	private boolean initialized;
	private TextView speedText;
	private TextView timeText;
	private TextView accuracyText;
	private TextView infoText;
	private Compass compass;
	private LocationLayer locationLayer;
	private boolean isInBackground;
	private Tracker tracker;
	private RouteLayer routeLayer;
	private boolean isSimulating;
	private FloatingMenu floatingMenu;
	private PopupMenu popupMenu;
	private DrawerToggle drawerToggle;
	private AppHooks appHooks;
	private boolean keepScreenOn;
	private PowerManager.WakeLock wakeLock;
	private TileSource mapConfig;
	private org.oscim.map.b map;
	private MapView mapView;
	private Shared.StatisticsType statisticsType = Shared.StatisticsType.TypeA;
	/**
	 * Stays null until the first onResume sets it from preferences.
	 */
	private Shared.CoordinatesType coordinatesType;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = super.getMenuInflater();
		inflater.inflate(R.menu.main, menu);
		boolean hasSigns = Shared.appConfig.isSupportsSigns() && Shared.appConfig.getSignType() == Sign.Type.Simple;
		// App info is shown only in the main app when its configured id is below TopoNavigator's,
		// and only without simple signs.
		boolean isTopoNavigator = AppBase.isMainApp() && AppBase.getConfig().loadConfig().getId() < Shared.AppType.TopoNavigator.getId();
		MenuItem appInfo = menu.findItem(R.id.action_app_info);
		if (appInfo != null) {
			appInfo.setVisible(isTopoNavigator && !hasSigns);
		}

		return true;
	}

	@Override
	protected void onDestroy() {
		// The time receiver is stopped before resources are released and before super.onDestroy.
		stopTimeReceiver(false);
		releaseResources();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		switch (keyCode) {
			// The hardware menu key toggles the menu frame and is always reported as consumed.
			case KeyEvent.KEYCODE_MENU:
				toggleMenuFrame();
				break;
			default:
				result = super.onKeyDown(keyCode, event);
				break;
		}
		return result;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		freeMemory();
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// The drawer toggle gets the first claim on a menu item. The default handling runs only if
		// the toggle does not consume it.
		return (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) || super.onMenuItemSelected(featureId, item);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			super.overridePendingTransition(R.anim.fore_right, R.anim.fore_left);

			// getExtras returns null when the intent carries no extras, so readArguments can
			// receive null.
			readArguments(intent.getExtras());
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handling by id comes first. The default handling runs only when that returns false.
		return onMenuItemSelected2(item.getItemId()) || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		// Pause order: the time receiver stops first, then the map view and compass, then the
		// position is saved before the tracker pauses and super runs last.
		stopTimeReceiver(false);
		isInBackground = true;

		if (mapView != null) {
			mapView.onPause();
		}
		if (compass != null) {
			compass.stop();
		}

		saveMapPosition();

		if (tracker != null) {
			tracker.pause();
		}

		super.onPause();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (drawerToggle != null) {
			// The toggle is synced after restoration completes, when the drawer's state is known.
			drawerToggle.syncState();
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onResume() {
		super.onResume();

		AppBase.setCurrentActivity(this);

		TrackingService.resumeGps();
		AppHooks.ActivityHooks.resume();
		AppBase.setActivityType(Shared.AppActivityType.Map);
		// Any exception here, such as a non-numeric coordinates preference, skips the map view,
		// grid and compass resume steps. It is only logged, and isInBackground is still cleared.
		try {
			// The coordinates preference is stored as a string holding the enum index.
			Shared.CoordinatesType type = Shared.CoordinatesType.fromIndex(Integer.parseInt(Preferences.getInstance().getCoordinatesOutput()));
			setCoordinatesType(type);

			if (mapView != null) {
				mapView.onResume();
			}
			if (gridLayer != null) {
				gridLayer.refresh();
			}
			if (compass != null) {
				compass.start();
			}

			// Runs on the main thread half a second after resume, so tracking is restored after
			// isInBackground has already been cleared below. It still runs if the activity pauses
			// within that half second.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					restoreTracking();
				}
			}, 500);
		} catch (Exception e) {
			AppBase.getInstance().getLogger().logException(e);
		}

		isInBackground = false;
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Cleared on stop and set again in onResume, so the current activity is only set while
		// this activity is visible.
		AppBase.setCurrentActivity((Activity) null);

		isInBackground = true;

		if (mapView != null) {
			mapView.onPause();
		}

		saveMapPosition();
		saveMapPosition();

		scheduleAutoHide(true);
	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		// Memory is freed at every trim level except TRIM_MEMORY_MODERATE, including when the UI
		// is hidden or the app is running low while in the foreground.
		if (level != ComponentCallbacks2.TRIM_MEMORY_MODERATE) {
			freeMemory();
		}
	}

	public org.oscim.map.b getMap() {
		return this.map;
	}

	public boolean shareCurrentPosition() {
		if (tracker != null) {
			final TrackPoint point = tracker.getLastPoint();
			if (point != null) {
				double lat = point.getLatitude();
				double lon = point.getLongitude();
				String pos;
				// UTM produces one formatted string and does not use the share-body template.
				if (coordinatesType == Shared.CoordinatesType.UTM) {
					pos = UtmFormatter.format(lat, lon);
				} else {
					int stringRes = R.string.label_share_body;
					// For EGSA the grid x and y replace lat and lon, so both the formatter and the
					// EGSA label receive grid values. If the conversion returns null, the WGS84
					// degrees are formatted under the EGSA label.
					if (coordinatesType == Shared.CoordinatesType.EGSA) {
						stringRes = R.string.label_share_body_egsa;
						CoordinateConverter.Cartesian point2 = new CoordinateConverter().wgs84ToGrid(lat, lon);
						if (point2 != null) {
							lat = point2.x;
							lon = point2.y;
						}
					}
					pos = super.getString(stringRes, CoordinateFormatter.format(coordinatesType, lat, true),
							CoordinateFormatter.format(coordinatesType, lon, false));
				}

				// Without a SIM the position is shared directly. With a SIM the dialog lets the
				// user choose between sharing and sending an SMS.
				if (!hasSimCard()) {
					shareLocation(point, pos);
				} else {
					DialogSendTo dialog = new DialogSendTo();
					final String p = pos;
					dialog.setSendToListener(new DialogSendTo.SendToInterface() {
						@Override
						public void onSendToSelected(DialogSendTo.SendToInterface.SendToType sendToType) {
							if (sendToType == DialogSendTo.SendToInterface.SendToType.Share) {
								shareLocation(point, p);
							} else {
								sendSms(p);
							}
						}
					});
					dialog.show(super.getSupportFragmentManager(), "SendTo");
				}
			}
		}

		// Returns true even when there is no tracker or no last point and nothing was shared.
		return true;
	}

	public boolean openSigns() {
		Intent signActivity = new Intent(ActivityMap.this, ActivitySigns.class);
		super.startActivity(signActivity);
		return true;
	}

	public boolean openAdventures() {
		// When no bounds are available, nothing is opened, but true is still returned.
		org.oscim.core.a bounds = map.a(0);
		if (bounds != null) {
			Intent adventureActivity = new Intent(ActivityMap.this, ActivityAdventures.class);
			adventureActivity.putExtra("lat_min", bounds.g());
			adventureActivity.putExtra("lat_max", bounds.e());
			adventureActivity.putExtra("lon_min", bounds.h());
			adventureActivity.putExtra("lon_max", bounds.f());
			// The result comes back with request code 1002. Favorites use 1005.
			super.startActivityForResult(adventureActivity, 1002);
		}

		return true;
	}

	public boolean openSites() {
		Intent signActivity = new Intent(ActivityMap.this, ActivitySites.class);
		super.startActivity(signActivity);
		return true;
	}

	public boolean openFavorites() {
		Intent intent = new Intent(ActivityMap.this, ActivityFavorites.class);
		super.startActivityForResult(intent, 1005);
		return true;
	}

	@Override
	public void refreshCoordinates() {
		updateCoordinates();
	}

	public void closeMenus() {
		// Both menus must already exist. This dereferences them without a null check.
		floatingMenu.close();
		popupMenu.dismiss();
	}

	public boolean openPois() {
		super.startActivity(new Intent(this, ActivityPois.class));
		return true;
	}

	public boolean openAbout() {
		super.startActivity(new Intent(this, ActivityAbout.class));
		return true;
	}

	public boolean openHelp() {
		HelpLauncher.show(this);
		return true;
	}

	/**
	 * Pairs the loaded list with its prepared map items so that both reach the main thread in one
	 * message.
	 */
	private static class AdventureEntry {
		AdventureList adventure;
		ArrayList<AdventureItem2> items;

		AdventureEntry(AdventureList adventure, ArrayList<AdventureItem2> items) {
			this.adventure = adventure;
			this.items = items;
		}
	}

	// Builds the adventure markers on a worker thread and hands them back to the activity through the handler.
	private static class AdventureLoader implements Runnable {
		private ExecutorService executor;
		private static ActivityMap owner;

		private static Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				owner.showAdventureSelection((AdventureEntry) msg.obj);
			}
		};

		AdventureLoader(ActivityMap activity) {
			owner = activity;
		}

		private void startLoading() {
			// A new single-thread executor is created for each load. run shuts it down once the
			// result has been posted.
			executor = Executors.newFixedThreadPool(1);
			executor.execute(this);
		}

		@Override
		public void run() {
			Preferences preferences = Preferences.getInstance();
			// Loading and SVG symbol rendering run on the worker thread. Only the finished entry
			// crosses to the handler.
			AdventureList items = new AdventureList().load(preferences.getSelectedTypes());
			ArrayList<AdventureItem2> images = new ArrayList<>();
			for (Adventure adventure : items) {
				AdventureItem2 item = new AdventureItem2(adventure);
				item.setSymbol(SvgBitmap.createMarkerSymbol(adventure, SvgBitmap.ViewType.Map));
				images.add(item);
			}

			// The message code -1 is not checked by handleMessage. Every message is treated as an
			// AdventureEntry.
			Message message = handler.obtainMessage(-1, new AdventureEntry(items, images));
			handler.sendMessage(message);

			executor.shutdown();
			executor = null;
		}
	}

	private class TrackPointHolder {
		private TrackPoint point;
		private boolean flag;

		public TrackPointHolder(TrackPoint point, boolean flag) {
			this.point = point;
			this.flag = flag;
		}

		public TrackPoint getPoint() {
			return point;
		}

		public boolean isFlagged() {
			return flag;
		}
	}

	private class ItemClickHandler implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			onItemSelected(position, id);
		}
	}

	private static class DirectionIcon {
		public int iconRes = R.drawable.ic_navigation_arrow_0;
		public int labelRes = R.string.label_direction_string_315;
	}

	private class AdventureMarkerListener implements MarkerLayer.MarkerTapListener<AdventureMarker> {
		@Override
		public boolean onAdventureTap(int index, AdventureMarker marker) {
			boolean result = false;
			// An adventure only starts while tracking or simulating. Otherwise the tap is left
			// unhandled by returning false.
			if (tracker.isTracking() || isSimulating) {
				startAdventure(marker.getAdventure(), marker.getItem());
				result = true;
			}
			return result;
		}

		@Override
		public boolean onAdventureLongTap(int index, AdventureMarker marker) {
			return false;
		}

		@Override
		public boolean onAreaTap(int index, AdventurePoint2 area) {
			return false;
		}

		@Override
		public boolean onAreaLongTap(int index, AdventurePoint2 area) {
			return false;
		}
	}

	private class SiteMarkerListener implements SiteLayer.SiteListener<SiteMarker> {
		@Override
		public boolean onSiteTap(int index, SiteMarker site) {
			return false;
		}

		@Override
		public boolean onSiteLongTap(int index, SiteMarker site) {
			return false;
		}
	}

	private class AdventureItemListener implements MarkerTapSource.PoiTapListener {
		@Override
		public boolean onTap(int index, Object object) {
			// A short tap on an adventure item is never handled. A long tap selects it. A
			// non-AdventureItem2 object would throw ClassCastException.
			return ignoreAdventure(index, (AdventureItem2) object);
		}

		@Override
		public boolean onLongTap(int index, Object object) {
			return onAdventureItemClick(index, (AdventureItem2) object);
		}

		public boolean ignoreAdventure(int index, AdventureItem2 adventure) {
			return false;
		}

		public boolean onAdventureItemClick(int index, AdventureItem2 adventure) {
			selectAdventure(adventure.getAdventure());
			return true;
		}
	}

	private class PathTapListener implements ItemMarkerLayer.ItemListener {
		@Override
		public boolean onTap(int index, Object object) {
			// A short tap is never handled. A long tap imports the track summary.
			return ignoreTrack(index, (TrackMarkerItem) object);
		}

		@Override
		public boolean onLongTap(int index, Object object) {
			return onPathTapped(index, (TrackMarkerItem) object);
		}

		public boolean ignoreTrack(int index, TrackMarkerItem item) {
			return false;
		}

		public boolean onPathTapped(int index, TrackMarkerItem item) {
			importData(item.getSummary());
			return true;
		}
	}

	private class AdventureOverlayListener2 implements PoiMarkerLayer.PoiListener<AdventurePoint2> {
		@Override
		public boolean onPoiTap(int index, AdventurePoint2 adventure) {
			return false;
		}

		@Override
		public boolean onPoiLongTap(int index, AdventurePoint2 adventure) {
			return false;
		}
	}

	private class AdventureRouteListener implements TrackLayer.TrackListener<AdventurePoint2> {
		@Override
		public boolean onTrackTap(int index, AdventureItem adventure) {
			// The target menu is shown, yet the tap is still reported as unhandled.
			showTargetMenu();
			return false;
		}

		@Override
		public boolean onTrackLongTap(int index, AdventureItem adventure) {
			return false;
		}
	}

	private class AdventureOverlayListener implements PoiLayer.PoiListener<AdventurePoint2> {
		@Override
		public boolean onPoiTap(int index, AdventurePoint2 adventure) {
			return false;
		}

		@Override
		public boolean onPoiLongTap(int index, AdventurePoint2 adventure) {
			return false;
		}
	}

	private class SignTapListener implements SignMarkerLayer.SignListener<WorkItemMarker> {
		@Override
		public boolean onSignTap(int index, WorkItemMarker marker) {
			openWorkItem(marker.getItem());
			return true;
		}

		@Override
		public boolean onSignLongTap(int index, WorkItemMarker marker) {
			return false;
		}
	}

	private class LayerItemListener implements SignLayer.SignListener<SignItem> {
		@Override
		public boolean onItemTap(int index, SignItem signItem) {
			openSign(signItem.getSign());
			return true;
		}

		@Override
		public boolean onWaypointLongTap(int index, SignItem signItem) {
			return false;
		}
	}

	private enum MapMode {
		None,
		Track,
		AdventureSimulation,
		AdventureTrack
	}

	private enum InfoPanel {
		Compass,
		Coordinates,
		Statistics
	}
}
