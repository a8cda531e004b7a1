package sollerix.lib.activities;

import sollerix.lib.AppBase;
import sollerix.lib.AppPlugin;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.controls.ImageDirection;
import sollerix.lib.controls.VerticalLine;
import sollerix.lib.controls.popupmenu.PopupMenu;
import sollerix.lib.database.DatabaseManager;
import sollerix.lib.download.DownloadDialog;
import sollerix.lib.download.GeoBounds;
import sollerix.lib.exchange.ImportDialog;
import sollerix.lib.gps.GpsListener;
import sollerix.lib.hooks.ActivityHooks;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventureItem2;
import sollerix.lib.maps.data.adventures.AdventureList;
import sollerix.lib.maps.data.adventures.AdventureMarker;
import sollerix.lib.maps.data.adventures.AdventurePoint2;
import sollerix.lib.maps.data.adventures.AdventureSource;
import sollerix.lib.maps.data.adventures.AdventureStep;
import sollerix.lib.maps.data.adventures.tasks.AdventureTasks;
import sollerix.lib.maps.layers.AdventureLayer;
import sollerix.lib.maps.layers.Compass;
import sollerix.lib.maps.layers.FilteredVectorLayer;
import sollerix.lib.maps.layers.ItemMarkerLayer;
import sollerix.lib.maps.layers.MapFileLayer;
import sollerix.lib.maps.layers.MarkerLayer;
import sollerix.lib.maps.layers.MarkerTapSource;
import sollerix.lib.maps.layers.PoiMarkers;
import sollerix.lib.maps.layers.RasterTileLayer;
import sollerix.lib.maps.layers.SignItem;
import sollerix.lib.maps.layers.SignLayer;
import sollerix.lib.maps.layers.SignMarkerLayer;
import sollerix.lib.maps.layers.SvgBitmap;
import sollerix.lib.maps.layers.TrackOverlayLayer;
import sollerix.lib.maps.map.MapCatalog;
import sollerix.lib.maps.map.MapFiles;
import sollerix.lib.maps.map.source.TileSource;
import sollerix.lib.maps.providers.FileTileProvider;
import sollerix.lib.maps.providers.GestureHandler;
import sollerix.lib.maps.providers.MapBubble;
import sollerix.lib.maps.providers.MapProviders;
import sollerix.lib.maps.providers.RasterTileProvider;
import sollerix.lib.maps.providers.TileCache;
import sollerix.lib.maps.providers.VtmTileProvider;
import sollerix.lib.settings.Preferences;
import sollerix.lib.signs.ProjectDialog;
import sollerix.lib.signs.SignDialog;
import sollerix.lib.signs.SignTypeDialog;
import sollerix.lib.signs.Work;
import sollerix.lib.signs.work.WorkItemMarker;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.TrackType;
import sollerix.lib.tracking.Tracker;
import sollerix.lib.tracking.Waypoint;
import sollerix.lib.utils.RingtoneUtils;
import sollerix.lib.utils.TimeReceiver;
import android.app.ActionBar;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.oscim.android.MapView;
import org.oscim.layers.marker.MarkerSymbol;

public class ActivityMap extends FragmentActivity
		implements TrackingCallbacks.DirectionsListener,
					ActivityHooks.ActivityHookListener,
					DownloadDialog.DownloadListener,
					GpsListener,
					AdventureSource.AdventureEvents,
					AdventureTasks.AdventureTaskListener,
					GestureHandler,
					SignDialog.SignListener,
					ProjectDialog.SignSelectionListener,
					Tracker.TrackerListener,
					TimeReceiver.TimeTickListener,
					org.oscim.map.b.a,
					org.oscim.map.b.b_2
{
	/**
	 * Static handle for the static refreshInstance and notifyInstance, which do nothing while it
	 * is null.
	 */
	public static ActivityMap mApp;
	private static boolean sReady;
	private VerticalLine activeLine;
	private VerticalLine altitudeLine;
	private TextView titleText;
	private ImageView adventureImage;
	private ImageDirection directionArrow2;
	private int lastAngle;
	private boolean autoCenter;
	private boolean initialFixDone;
	private long lastLocationTime;
	private long lastCheckTime;
	private Rect mapBounds;
	private MarkerSymbol startMarker;
	private MarkerSymbol endMarker;
	private org.oscim.layers.g overlayGroup;
	private AdventureLayer adventureLayer;
	private TrackOverlayLayer trackLayer2;
	private TextView durationLabel;
	private TextView altitudeText;
	private TextView gpsHintText;
	private boolean autoZooming;
	private TextView altitudeGainText;
	private TextView durationText;
	private TextView altitudeLossText;
	private TextView etaText;
	private Compass compass;
	private boolean isInBackground;
	private Tracker tracker;
	private boolean startupChecked;
	private DrawerLayout drawerLayout;
	private ItemMarkerLayer<org.oscim.layers.marker.c> pointLayer;
	private SignLayer<org.oscim.layers.marker.c> overlayLayer;
	private SignMarkerLayer<org.oscim.layers.marker.c> signLayer;
	private MarkerTapSource<org.oscim.layers.marker.c> adventureItemLayer;
	private PoiMarkers adventureCompassLayer;
	private long adventureId;
	private Adventure currentAdventure;
	private boolean adventureStarted;
	private boolean isSimulating;
	private org.oscim.layers.tile.vector.labeling.b labelLayer;
	private org.oscim.layers.tile.vector.labeling.b secondaryLabelLayer;
	private org.oscim.layers.tile.b.a buildingLayer;
	private FilteredVectorLayer vectorLayer;
	private FilteredVectorLayer secondaryVectorLayer;
	private org.oscim.layers.tile.a.a overlayBitmapLayer;
	private NumberFormat numberFormat;
	private PopupMenu popupMenu;
	private TimeReceiver timeReceiver;
	private WaitDialog progressDialog;
	private Thread workerThread;
	private FrameLayout contentFrame;
	private boolean chartVisible;
	private AppPlugin appContext;
	private TileSource mapConfig;
	private org.oscim.map.b map;
	private MapView mapView;
	private Shared.StatisticsType statisticsType = Shared.StatisticsType.TypeA;
	private final long creationTime;
	private int retryCount;
	private int maxRetryCount;

	private static class AdventureEntry
	{
		AdventureEntry(AdventureList data, ArrayList<AdventureItem2> items)
		{ this.adventure = data;
			this.items = items; }

		AdventureList adventure;
		ArrayList<AdventureItem2> items;
	}

	private class TrackPointHolder {
		public TrackPointHolder(TrackPoint point, boolean state)
		{ this.point = point;
			flag = state; }

		public TrackPoint getPoint()
		{ return point; }

		public boolean isFlagged()
		{ return flag; }

		private TrackPoint point;
		private boolean flag;
	}

	private static class DirectionIcon {
		public DirectionIcon()
		{ iconRes = R.drawable.ic_navigation_arrow_0;
			labelRes = R.string.label_direction_string_315; }

		public int iconRes;
		public int labelRes;
	}

	/**
	 * Marker taps are taken only while tracking or simulating. Otherwise it returns false and
	 * leaves the tap unhandled.
	 */
	private class AdventureMarkerListener implements MarkerLayer.MarkerTapListener<AdventureMarker>
	{ @Override
		public boolean onAdventureTap(int i, AdventureMarker item)
		{ if (tracker.isTracking() || isSimulating)
		{ showAdventurePoint(item.getLongitude(), item.getLatitude());
			return true; }
		else
			return false; }
		@Override
		public boolean onAreaTap(int i, AdventurePoint2 areaMarker)
		{ return false; }
		@Override
		public boolean onAdventureLongTap(int i, AdventureMarker item) { return false; }
		@Override
		public boolean onAreaLongTap(int i, AdventurePoint2 areaMarker) { return false; } }

	private class AdventureItemListener implements MarkerTapSource.PoiTapListener
	{ public boolean openAdventureItem(int i, AdventureItem2 item)
		{ selectAdventureById(item.getAdventureId());
			return true; }
		// A plain tap is ignored, a long tap opens the item
		@Override
		public boolean onTap(int i, Object item)
		{ return ignoreAdventure(i, (AdventureItem2) item); }
		public boolean ignoreAdventure(int i, AdventureItem2 item)
		{ return false; }
		@Override
		public boolean onLongTap(int i, Object item)
		{ return openAdventureItem(i, (AdventureItem2) item); } }

	private class SignTapListener implements SignMarkerLayer.SignListener<WorkItemMarker>
	{ @Override
		public boolean onSignTap(int i, WorkItemMarker item)
		{ showSign(item.getItem());
			return true; }
		@Override
		public boolean onSignLongPress(int i, WorkItemMarker item)
		{ return false; } }

	private class LayerItemListener implements SignLayer.SignListener<SignItem>
	{ @Override
		public boolean onItemTap(int i, SignItem item)
		{ showSign(item.getItem());
			return true; }
		@Override
		public boolean onWaypointLongTap(int i, SignItem item)
		{ return false; } }

	private enum MapMode {
		None,
		Track,
		AdventureSimulation,
		AdventureTrack
	}

	/**
	 * The reload runs 250 ms later on the UI thread. pointLayer, trackLayer2 and appContext are
	 * dereferenced without checks, so they must be set by then.
	 */
	private void refreshLayers2()
	{ ActivityMap map = this;
		// A Handler made with no arguments binds to the calling thread's Looper, so this must be
		// called from a thread that has one.
		new Handler().postDelayed(new Runnable() { public void run()
		{ map.runOnUiThread(new Runnable() { public void run()
		{
			if (map.overlayLayer != null)
				map.overlayLayer.reload();

			if (map.signLayer != null)
				map.signLayer.load();

			map.pointLayer.populate();
			map.trackLayer2.reload();
			map.appContext.onStart(); } }); } }, 250L); }

	private void refreshWorkItemLayer()
	{ if (signLayer != null)
	{ new Handler().postDelayed(new Runnable() { public void run()
	{ ActivityMap.this.runOnUiThread(new Runnable() { public void run()
	{ ActivityMap.this.signLayer.load(); } }); } }, 250L); } }

	/**
	 * Always returns true, so the menu action counts as handled even when no sign is created.
	 */
	private boolean addWorkItemSign()
	{
		if (Work.getCurrent() == null)
			showMessageDialog(super.getString(R.string.msg_select_project));
		else {
			TrackPoint selected = null;
			if (tracker != null)
			{ selected = tracker.getLastPoint();
				// The tracker's last point is used only if it came from the "gps" provider.
				// Otherwise a freshly located point is used.
				if (selected != null && !selected.getProvider().equals("gps"))
					selected = null; }

			if (selected == null)
			{ selected = locatePoint((TrackPoint) null, false).getPoint(); }

			if (selected != null)
			{
				// A stored type of 0 means ask each time. Other values are offset by one, so a
				// stored 3 creates style 2.
				int type = Preferences.getInstance().getDefaultMarkType();
				if (type == 0)
				{ final TrackPoint selectedPoint = selected;
					SignTypeDialog dialog = new SignTypeDialog();
					dialog.setListener(new SignTypeDialog.TypeListener() {
						@Override
						public void onTypeSelected(int style)
						{ createSignWork(style, selectedPoint); } });

					dialog.show(super.L(), "SelectPoint"); }
				else
					createSignWork(type - 1, selected); } }

		return true; }

	/**
	 * Any failure from dismiss is ignored. The reference is cleared either way, so a second call
	 * does nothing.
	 */
	private void dismissProgress()
	{ if (progressDialog != null) {
		try { progressDialog.dismiss(); }
		catch (Exception e) {}

		progressDialog = null; } }

	/**
	 * chartVisible is set only after registration succeeds, so a failed registration is tried
	 * again on the next call.
	 */
	private void registerTimeReceiver()
	{ if (!sReady && !chartVisible)
	{ retryCount = 0;
		maxRetryCount = 0;

		try
		{ super.registerReceiver(timeReceiver, TimeReceiver.getIntentFilter());
			chartVisible = true; }
		catch (Exception ignored) {}
	} }

	/**
	 * The thread is interrupted, not joined, and may still be running when the reference is
	 * dropped.
	 */
	private void stopWorkerThread()
	{ if (workerThread != null)
	{ try
	{ if (workerThread.isAlive())
		workerThread.interrupt(); }
	catch (Exception ignored) {}

		workerThread = null; } }

	/**
	 * startTracking(true) runs on this background thread, not on the UI thread.
	 */
	private void startWorkerThread()
	{ workerThread = new Thread(new Runnable() { public void run()
	{ startTracking(true); } });
		workerThread.start(); }

	private boolean selectProject()
	{ ProjectDialog dialog = new ProjectDialog();
		dialog.setListener((ProjectDialog.SignSelectionListener) this);
		dialog.show(super.L(), "Selectproject");
		return true; }

	/**
	 * Nothing starts when createIntent returns null. The result returns under request code 1007.
	 */
	private boolean openProjects()
	{ Intent call = appContext.createIntent();
		if (call != null)
		{ super.startActivityForResult(call, 1007); }

		return true; }

	private void vibrateAlert()
	{ ((Vibrator) getSystemService("vibrator")).vibrate(
			new long[]{ 0L, 100L, 85L, 100L, 85L, 350L }, -1);

		RingtoneUtils.play(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)); }

	public static void refreshInstance()
	{ if (mApp != null)
		mApp.refreshLayers(); }

	private void selectAdventureById(long id)
	{ if (signLayer != null)
		signLayer.updateSign(id); }

	/**
	 * Ignored while an adventure runs or a simulation is active. An adventure that is not
	 * downloaded has its id kept in lastCheckTime. A downloaded one clears it and reloads only
	 * when its id differs from adventureId, so repeated events for the same adventure do nothing.
	 */
	private void onAdventureChanged(Adventure data)
	{ if (!adventureStarted && !isSimulating) {
		if (!data.isDownloaded()) {
			lastCheckTime = data.getId(); }
		else
		{ lastCheckTime = 0L;
			if (adventureId != data.getId())
			{ adventureId = data.getId();
				data.load();
				onTrackStarted(MapMode.None);
				showAdventureDetails(data);
				showAdventure2(data); } } } }

	/**
	 * Centering is posted to the UI thread, so this may be called from any thread.
	 */
	private void selectAdventureItem(final AdventureSource.AdventureItem item)
	{ super.runOnUiThread(new Runnable() { public void run()
	{ centerOnPosition(item); } }); }

	private void selectAdventureItemAt(AdventureSource.AdventureItem item, AdventureStep data)
	{ if (!initialFixDone && ((Calendar.getInstance().getTimeInMillis() / 1000L) - lastLocationTime > 10L))
		initialFixDone = true;

		if (activeLine != null)
			activeLine.setPosition(item.coveredDistance, item.totalDistance);

		String limitText = " " + super.getString(R.string.meters);
		numberFormat.setMaximumFractionDigits(0);
		numberFormat.setMinimumFractionDigits(0);
		altitudeGainText.setText(numberFormat.format(item.coveredDistance) + limitText);
		if (durationText != null)
			durationText.setText(numberFormat.format(item.totalDistance - item.coveredDistance) + limitText);
		altitudeLossText.setText(numberFormat.format(item.elevation) + limitText);

		if (item.trackType != TrackType.TrackTypeEnum.None)
		{ titleText.setText(item.trackType.getTitle());
			int image = item.trackType.getIconRes();
			if (image == 0)
				image = R.drawable.ic_tracktype_hike;

			adventureImage.setImageResource(image); }

		updateStep(data);

		if (initialFixDone && map != null) {
			MapBubble.hideAll();

			// Re-center once the position leaves the inner part of the visible area
			org.oscim.core.a bounds = map.a(0);
			org.oscim.core.c point = bounds.d();
			int e = bounds.d + ((point.b - bounds.d) / 5);
			int n = bounds.b + ((point.b - bounds.b) / 5);
			int s = bounds.c_3 - ((bounds.c_3 - point.a) / 3);
			int w = bounds.a - ((bounds.a - point.a) / 5);
			// The integer edges are divided by 1,000,000 to build the box.
			org.oscim.core.a checkAt = new org.oscim.core.a(
					s / 1000000.0,
					e / 1000000.0,
					w / 1000000.0,
					n / 1000000.0);

			if (!checkAt.a(item.location)) {
				org.oscim.core.e pos = map.h();
				pos.a(item.location);
				// Keeps the value read by d() from falling below lastAngle.
				if (pos.d() < lastAngle)
				{ pos.a(lastAngle); }

				animateToViewport(1000L, pos); } } }

	private void onSignSourceChanged(Work data)
	{ Work.setCurrent(data);
		if (data != null && !data.isLoaded())
		{ data.setLoaded(true);
			data.load(); }

		refreshLayers2();

		ActionBar actionBar = super.getActionBar();
		if (actionBar != null)
		{ if (data == null)
			actionBar.setSubtitle(mapConfig.getFullName());
		else
			actionBar.setSubtitle(data.getName()); } }

	/**
	 * Closes the drawer and popup before acting. Returns true without acting when map is null, and
	 * false for an unknown id.
	 */
	private boolean handleMenuAction(int itemId)
	{ boolean handled = true;
		if (map != null)
		{ if (drawerLayout.j(contentFrame))
			drawerLayout.i(contentFrame);

			popupMenu.dismiss();
			if (itemId == R.id.action_maps)
				handled = showMaps();
			else if (itemId == R.id.action_adventures)
				handled = showAdventures();
			else if (itemId == R.id.action_sites)
				handled = showSites();
			else if (itemId == R.id.action_add_point)
				handled = addPoint();
			else if (itemId == R.id.action_add_workitem_sign)
				handled = addWorkItemSign();
			else if (itemId == R.id.action_app_info)
				handled = showAppInfo();
			else if (itemId == R.id.action_map_download)
				handled = downloadMap();
			else if (itemId == R.id.action_legend)
				handled = showLegend();
			else if (itemId == R.id.action_data)
				handled = showData();
			else if (itemId == R.id.action_settings)
				handled = showSettings();
			else if (itemId == R.id.action_tracking_start)
				handled = beginTracking();
			else if (itemId == R.id.action_tracking_start_adventure)
				handled = beginAdventureTracking();
			else if (itemId == R.id.action_tracking_stop)
				handled = stopTracking();
			else if (itemId == R.id.action_location_center)
			{ resetMapOrientation();
				handled = centerOnLocation(); }
			else if (itemId == R.id.action_about)
				handled = showAbout();
			else if (itemId == R.id.action_help)
				handled = showHelp();
			else if (itemId == R.id.action_profile)
				handled = showProfile();
			else if (itemId == R.id.action_pois)
				handled = showPois();
			else if (itemId == R.id.action_sollerix)
				handled = openSollerix();
			else if (itemId == R.id.action_location_lock_on)
				handled = setLocationLock(true);
			else if (itemId == R.id.action_location_lock_off)
				handled = setLocationLock(false);
			else if (itemId == R.id.action_navigation_show_status_on)
				handled = setSimulationMode(true);
			else if (itemId == R.id.action_navigation_show_status_off)
				handled = setSimulationMode(false);
			else if (itemId == R.id.action_share_location)
				handled = shareLocation();
			else if (itemId == R.id.action_favorites)
				handled = showFavorites();
			else if (itemId == R.id.action_nearme)
				handled = showNearMe();
			else if (itemId == R.id.action_signs)
				handled = showSigns();
			else if (itemId == R.id.action_select_project)
				handled = selectProject();
			else if (itemId == R.id.action_projects)
				handled = openProjects();
			else if (itemId == R.id.action_tracking_pause)
				handled = setTrackingPaused(true);
			else if (itemId == R.id.action_tracking_resume)
				handled = setTrackingPaused(false);
			else
				handled = false; }

		return handled; }

	/**
	 * An adventureId of 0 means no adventure is selected.
	 */
	private boolean selectTrackPoint(TrackPoint point)
	{ if (adventureId == 0L)
		return false;
	else
		return showAdventure(new Adventure(adventureId), point); }

	private TrackPointHolder updateLocation(TrackPoint point)
	{ TrackPointHolder returnInfo = null;

		// Returns null when the update is skipped: during a started adventure that is not
		// tracking, while simulating, or while in the background. Callers must handle null.
		if ((!adventureStarted || tracker.isTracking()) &&
				!isSimulating && !isInBackground) {
			returnInfo = locatePoint(point, true);
			if (point != null)
			{ Compass.Mode mode = compass.getMode();
				// Animation length in ms. In C3D mode it is halved, and following starts at once
				// without the 10 s wait.
				int msgSet = 1000;
				if (mode == Compass.Mode.C3D) {
					initialFixDone = true;
					msgSet = 500; }
				else if (!initialFixDone && ((Calendar.getInstance().getTimeInMillis() / 1000L) - lastLocationTime > 10L))
					initialFixDone = true;

				// Follows the position only with auto-centering on, after the first fix, and when
				// locatePoint did not flag the point.
				if (autoCenter && initialFixDone && !returnInfo.isFlagged())
				{ map.h().a(point.getGeoPoint());
					animateToPoint(msgSet, point.getGeoPoint()); } } }

		return returnInfo; }

	public static void notifyInstance()
	{ if (mApp != null)
		mApp.stopTrackLayer(); }

	private void refreshAdventureById(long id)
	{ if (signLayer != null)
		signLayer.refreshSign(id); }

	/**
	 * The tap layer goes below the top three layers; with 10 layers it lands at index 7. Location
	 * lock and simulation are switched off first.
	 */
	private void showAdventure2(Adventure adventure)
	{ clearTargetMode();
		setSimulating(false);
		setLocationLock(false);

		adventureId = adventure.getId();
		gpsHintText.setVisibility(View.VISIBLE);
		adventureCompassLayer.setEnabled(false);

		adventureLayer.setAdventure(adventure);
		adventureLayer.setEnabled(true);
		tapLayer = new MarkerLayer<>(mapView, adventure, startMarker, endMarker, adventureListener);
		addLayerAt(map.j().size() - 3, tapLayer);
		tapLayer.setEnabled(true);
		adventureItemLayer.setEnabled(false);

		map.a(true);

		updateTrackingMenu(false, false);
		gpsHintText.setVisibility(View.INVISIBLE);
		setInfoPanelExpanded(false);

		// Hides the GPS hint again after 250 ms, in case a later update showed it.
		new Handler().postDelayed(new Runnable() { @Override
			public void run()
		{
			ActivityMap.this.runOnUiThread(new Runnable() { @Override
				public void run() { ActivityMap.this.gpsHintText.setVisibility(View.INVISIBLE); } }); } }, 250L); }

	private void centerOnPosition(AdventureSource.AdventureItem item)
	{ org.oscim.core.e pos = map.h();
		pos.a(item.location);
		if (pos.d() < lastAngle)
		{ pos.a(lastAngle); }

		animateToViewport(1000L, pos); }

	private void showPointDialog(Waypoint waypoint)
	{ TrackingCallbacks dialog = new TrackingCallbacks();
		dialog.setup(waypoint, false, tracker.getLastPoint(), locatePoint((TrackPoint) null, false).getPoint());
		dialog.show(super.L(), "Point"); }

	private void importFile(String path)
	{ Intent intent = new Intent();
		intent.setData(Uri.fromFile(new File(path)));
		ImportDialog dialog = new ImportDialog();
		dialog.init(intent, new ImportDialog.ImportListener() {
			@Override
			public void onImportDone(boolean success, GeoBounds bounds)
			{ ActivityMap.this.onImportFinished(success, bounds); } });

		dialog.show(super.getFragmentManager(), "IMPORTDATA"); }

	/**
	 * The database is closed right after the Waypoint is built, so the constructor must read all
	 * it needs. A point with either coordinate exactly 0 is not centered on.
	 */
	private void centerOnWaypoint(long id)
	{ SQLiteDatabase database = DatabaseManager.openDatabase();
		Waypoint waypoint = new Waypoint(database, id);
		database.close();
		if (waypoint.getLatitude() != 0.0 && waypoint.getLongitude() != 0.0)
			animateToPoint(500L, waypoint.getGeoPoint()); }

	/**
	 * Adventures without a start point get no marker.
	 */
	private void addAdventureItem(Adventure adventure)
	{ if (adventureItemLayer != null && adventure.getStartPoint() != null)
	{ AdventureItem2 item = new AdventureItem2(adventure);
		item.setSymbol(SvgBitmap.createMarkerSymbol(adventure, SvgBitmap.ViewType.Map));

		adventureItemLayer.addItem(item);
		refreshTargetState(); } }

	/**
	 * Runs only until startupChecked is set. When a boundary is stored, point must be non-null.
	 * The lock is switched on only if the point lies inside the boundary padded by 250.
	 */
	private void checkDownloadPrompt(TrackPoint point) {
		if (!startupChecked)
		{ GeoBounds box = Preferences.getInstance().getAdventureBoundary();

			if (box == null)
				startupChecked = true;
			else
			{ if (box.padded(250).containsPoint(point.getGeoPoint()))
				setLocationLock(true);

				startupChecked = true; } } }

	/**
	 * Does nothing when maps cannot be loaded. Layer order decides drawing order, so the insert
	 * indexes matter.
	 */
	private void loadMap(String name)
	{ if (AppBase.getInstance().canLoadMaps())
	{ clearMapLayers();
		mapConfig = MapCatalog.getInstance().getMap(name);
		MapProviders.setCurrent(mapConfig.getProviderType());
		Preferences.setMapName(name);
		updateMapMenu();
		if (!AppBase.getInstance().isEmbedded())
		{ if (toolbarTitle == null)
			getActionBar().setSubtitle(mapConfig.getFullName());
		else
			toolbarTitle.setSubtitle(mapConfig.getFullName()); }

		// Raster maps draw overlayGroup at 0 under rasterLayer at 1.
		if (mapConfig.getMapType() == Shared.MapType.Raster)
		{ org.oscim.renderer.h.a(-4079170);
			tileCache = new TileCache();
			rasterProvider = new RasterTileProvider(tileCache, mapConfig);
			rasterProvider.setCacheSize(16384L);
			mapConfig.setProvider(rasterProvider);
			overlayGroup = new org.oscim.layers.g(map, -4802893, 2.4F, 12);
			rasterLayer = new RasterTileLayer(map, mapConfig, 4);
			rasterLayer.setListener(this);
			addLayerAt(0, overlayGroup);
			addLayerAt(1, rasterLayer); }
		else
		{ if (rasterProvider != null)
			rasterProvider = null;
			if (tileCache != null)
				tileCache = null;

			org.oscim.renderer.h.a(-789521);
			if (mapConfig.getMapType() == Shared.MapType.VectorVtm)
			{ org.oscim.tiling.source.a.a tileSource = new org.oscim.tiling.source.a.a();
				VtmTileProvider provider = new VtmTileProvider(this, "osm",
						AppBase.getMapBaseName() + ".map");
				provider.setCacheSize(16384L);
				tileSource.a(provider);
				vectorLayer = new FilteredVectorLayer(map, tileSource);
				vectorLayer.setListener(this);
				buildingLayer = new org.oscim.layers.tile.b.a(map, vectorLayer);
				labelLayer = new org.oscim.layers.tile.vector.labeling.b(map, vectorLayer);
				addLayerAt(0, vectorLayer);
				addLayerAt(1, buildingLayer);
				addLayerAt(2, labelLayer); }
			else
			{ org.oscim.tiling.source.mapfile.e mapSource = new org.oscim.tiling.source.mapfile.e();
				mapSource.c(Locale.getDefault().getLanguage());
				mapSource.b(mapConfig.getPath());
				File overlayFile = MapFiles.getOverlayFile(mapConfig.getPath());
				int layerIndex;
				if (overlayFile != null)
				{ org.oscim.tiling.source.mapfile.e overlaySource = new org.oscim.tiling.source.mapfile.e();
					overlaySource.b(overlayFile.getAbsolutePath());
					secondaryVectorLayer = new FilteredVectorLayer(map, overlaySource);
					secondaryLabelLayer = new org.oscim.layers.tile.vector.labeling.b(map, secondaryVectorLayer);
					layerIndex = 2; }
				else
					layerIndex = 0;

				File tileFile = MapFiles.getTileFile(mapConfig.getPath());
				if (tileFile != null)
				{ layerIndex++;
					org.oscim.tiling.source.a.a tileSource = new org.oscim.tiling.source.a.a();
					FileTileProvider provider = new FileTileProvider(tileFile);
					provider.setCacheSize(4096L);
					tileSource.a(provider);
					overlayBitmapLayer = new org.oscim.layers.tile.a.a(map, tileSource); }

				vectorLayer = new FilteredVectorLayer(map, mapSource);
				vectorLayer.setListener(this);
				mapFileLayer = new MapFileLayer(map, mapSource);
				buildingLayer = new org.oscim.layers.tile.b.a(map, vectorLayer);
				labelLayer = new org.oscim.layers.tile.vector.labeling.b(map, vectorLayer);
				addLayerAt(0, vectorLayer);
				if (secondaryVectorLayer != null)
				{ addLayerAt(1, secondaryVectorLayer);
					addLayerAt(2, secondaryLabelLayer); }

				if (overlayBitmapLayer != null)
					addLayerAt(layerIndex, overlayBitmapLayer);

				addLayerAt(layerIndex + 1, mapFileLayer);
				addLayerAt(layerIndex + 2, buildingLayer);
				layerIndex += 3;
				addLayerAt(layerIndex, labelLayer); }

			loadTheme(); }

		// Clamps the zoom to the map's maximum before redrawing, since the previous map may have
		// allowed a deeper zoom.
		org.oscim.core.e pos = map.h();
		if (pos.f > mapConfig.getMaxZoom())
		{ pos.a(mapConfig.getMaxZoom());
			map.a(pos); }

		map.g();
		map.a(true);
		onMapLoaded(); } }

	/**
	 * The status panel only changes while tracking. Otherwise the choice is stored in showStatus
	 * for updateStatusViews. Always returns true.
	 */
	private boolean setSimulationMode(boolean show)
	{ showStatus = show;
		if (tracker != null && tracker.isTracking())
			activeLayout.setVisibility(show ? View.VISIBLE : View.GONE);

		updateStatusViews();
		return true; }
}
