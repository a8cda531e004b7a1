package sollerix.lib.activities;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.controls.ImageDirection;
import sollerix.lib.controls.StatusGpsInfo;
import sollerix.lib.controls.StatusStatistics;
import sollerix.lib.controls.floatingmenu.FloatingMenu;
import sollerix.lib.download.DownloadDialog;
import sollerix.lib.drawer.DrawerActionItem;
import sollerix.lib.drawer.DrawerAdapter;
import sollerix.lib.drawer.DrawerHeaderItem;
import sollerix.lib.drawer.DrawerItem;
import sollerix.lib.drawer.DrawerOption;
import sollerix.lib.drawer.DrawerOptions;
import sollerix.lib.drawer.DrawerOptionsAdapter;
import sollerix.lib.drawer.DrawerSelectorItem;
import sollerix.lib.gps.GpsListener;
import sollerix.lib.help.Help;
import sollerix.lib.hooks.ActivityHooks;
import sollerix.lib.links.PoiLink;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.activities.AdventureEntry;
import sollerix.lib.maps.data.adventures.AdventureItem;
import sollerix.lib.maps.data.adventures.AdventureList;
import sollerix.lib.maps.data.adventures.AdventureMarker;
import sollerix.lib.maps.data.adventures.AdventureRecord;
import sollerix.lib.maps.data.adventures.AdventureShape;
import sollerix.lib.maps.data.adventures.AdventureSource;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.maps.data.adventures.tasks.AdventureTasks;
import sollerix.lib.maps.layers.Compass;
import sollerix.lib.maps.layers.CompassLayer;
import sollerix.lib.maps.layers.LocationLayer;
import sollerix.lib.maps.layers.MarkerLayer;
import sollerix.lib.maps.layers.MarkerTapSource;
import sollerix.lib.maps.layers.PoiLayer;
import sollerix.lib.maps.layers.PoiMarkerLayer;
import sollerix.lib.maps.layers.SignItem;
import sollerix.lib.maps.layers.SignLayer;
import sollerix.lib.maps.layers.TrackLayer;
import sollerix.lib.maps.layers.TrackOverlayLayer;
import sollerix.lib.maps.layers.TrackPathLayer;
import sollerix.lib.maps.layers.WorkItemLayer;
import sollerix.lib.maps.providers.GestureHandler;
import sollerix.lib.maps.providers.MapBubble;
import sollerix.lib.settings.Preferences;
import sollerix.lib.signs.Project;
import sollerix.lib.signs.Sign;
import sollerix.lib.signs.SignSelector;
import sollerix.lib.signs.SignSource;
import sollerix.lib.signs.work.WorkItemMarker;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.Tracker;
import sollerix.lib.tracking.TrackingActivity;
import sollerix.lib.tracking.TrackingData;
import sollerix.lib.utils.TimeReceiver;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.support.v4.app.FragmentActivity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;

import org.oscim.android.MapView;

public class ActivityMap extends FragmentActivity implements TrackingCallbacks.DirectionsListener, ActivityHooks.ActivityHookListener,
        DownloadDialog.DownloadListener, GpsListener, AdventureSource.AdventureEvents, AdventureTasks.AdventureTaskListener,
        GestureHandler, SignSource.SignListener, SignSelector.SignSelectionListener, Tracker.TrackerListener, TimeReceiver.TimeTickListener,
        org.oscim.map.b.a, org.oscim.map.b.b_2 {
    private ImageView adventureImage;
    private RelativeLayout statusPanel;
    private StatusGpsInfo gpsStatus;
    private LinearLayout infoLayout;
    private RelativeLayout bottomBar;
    private TextView directionText;
    private TextView coordinatesText;
    private TextView messageText;
    private ImageDirection directionArrow;
    private ImageDirection targetDirectionArrow;
    private int lastAngle;
    private boolean northUp;
    private TrackPathLayer trackLayer;
    private TrackOverlayLayer trackOverlayLayer;
    private StatusStatistics statisticsStatus;
    private TextView distanceText;
    private CompassLayer compassOverlay;
    private LocationLayer directionsLayer;
    private boolean distanceDisabled;
    private Tracker tracker;
    private DrawerAdapter drawerAdapter;
    private TrackLayer<org.oscim.layers.marker.c> trackMarkerLayer;
    private MarkerTapSource<org.oscim.layers.marker.c> adventureItemLayer;
    private long adventureId;
    private NumberFormat numberFormat;
    private FloatingMenu floatingMenu;
    private Thread workerThread;
    private DrawerSelectorItem activityTypeItem;
    private PowerManager.WakeLock wakeLock;
    private org.oscim.map.b map;
    private MapView mapView;
    private Shared.StatisticsType statisticsType = Shared.StatisticsType.TypeA;

    /**
     * Carries the loaded adventure list and its entries together as one result.
     */
    private static class AdventureLoadResult {
        AdventureList adventures;
        ArrayList<AdventureEntry> items;

        AdventureLoadResult(AdventureList adventures, ArrayList<AdventureEntry> items) {
            this.adventures = adventures;
            this.items = items;
        }
    }

    /**
     * Pairs a track point with a flag.
     */
    private class TrackPointHolder {
        private TrackPoint point;
        private boolean flag;

        public TrackPointHolder(TrackPoint p, boolean b) {
            point = p;
            flag = b;
        }

        public TrackPoint getPoint() {
            return point;
        }

        public boolean isFlagged() {
            return flag;
        }
    }

    /**
     * Default icon and label used when no direction is set.
     */
    private static class DirectionIcon {
        public int iconRes = R.drawable.ic_navigation_arrow_0;
        public int labelRes = R.string.label_direction_string_315;
    }

    private class AdventureMarkerListener implements MarkerLayer.MarkerTapListener<AdventureMarker> {
        @Override
        public boolean onMarkerTap(int index, AdventureMarker item) {
            boolean handled;
            // Stage markers react only while tracking or simulating. Otherwise false reports the
            // tap as unhandled.
            if (!ActivityMap.this.tracker.isTracking() && !ActivityMap.this.isSimulating) {
                handled = false;
            } else {
                ActivityMap.this.showAdventureStage(item.getAdventure(), item.getStage());
                handled = true;
            }
            return handled;
        }

        @Override
        public boolean onShapeTap(int index, AdventureShape item) {
            return false;
        }

        @Override
        public boolean onMarkerLongTap(int index, AdventureMarker item) {
            return false;
        }

        @Override
        public boolean onShapeLongTap(int index, AdventureShape item) {
            return false;
        }
    }

    private class AdventureItemListener implements MarkerTapSource.ItemTapListener {
        public boolean handleLongTap(int index, AdventureEntry item) {
            ActivityMap.this.selectAdventure(item.getAdventureId());
            return true;
        }

        // A plain tap does nothing; the adventure is selected on a long tap
        @Override
        public boolean onTap(int index, Object item) {
            return handleTap(index, (AdventureEntry) item);
        }

        public boolean handleTap(int index, AdventureEntry item) {
            return false;
        }

        @Override
        public boolean onLongTap(int index, Object item) {
            return handleLongTap(index, (AdventureEntry) item);
        }
    }

    private class PoiMarkerTapListener implements PoiMarkerLayer.PoiListener<AdventureShape> {
        @Override
        public boolean onTap(int index, AdventureShape item) {
            return false;
        }

        @Override
        public boolean onLongTap(int index, AdventureShape item) {
            return false;
        }
    }

    private class AdventureRouteListener implements TrackLayer.TrackListener<AdventureShape> {
        @Override
        public boolean onTap(int index, AdventureItem item) {
            // The tap still returns false, reporting it as unhandled after the target is shown.
            ActivityMap.this.showTrackTarget();
            return false;
        }

        @Override
        public boolean onLongTap(int index, AdventureItem item) {
            return false;
        }
    }

    private class PoiTapListener implements PoiLayer.PoiListener<AdventureShape> {
        @Override
        public boolean onTap(int index, AdventureShape item) {
            return false;
        }

        @Override
        public boolean onLongTap(int index, AdventureShape item) {
            return false;
        }
    }

    private class WorkItemTapListener implements WorkItemLayer.WorkItemListener<WorkItemMarker> {
        @Override
        public boolean onTap(int index, WorkItemMarker item) {
            ActivityMap.this.openWorkItem(item.getWorkItem());
            return true;
        }

        @Override
        public boolean onLongTap(int index, WorkItemMarker item) {
            return false;
        }
    }

    private class LayerItemListener implements SignLayer.SignListener<SignItem> {
        @Override
        public boolean onTap(int index, SignItem item) {
            ActivityMap.this.openSignActivity(item.getSign());
            return true;
        }

        @Override
        public boolean onLongTap(int index, SignItem item) {
            return false;
        }
    }

    private void updateActivityTypes(TrackingActivity.ActivityType[] types) {
        if (AppBase.getInstance().isActivityTypesEnabled()) {
            TrackingActivity.ActivityType type = Preferences.getInstance().getActivityType();
            // An empty array gives the full option list for the stored type; otherwise only the
            // given types are offered. In both cases the selected index comes from options built
            // from the same arguments.
            if (types.length == 0) {
                DrawerOptions options = TrackingActivity.getOptions(type);
                activityTypeItem.setOptions(new DrawerOptionsAdapter(this, options), options.getSelectedIndex());
            } else {
                DrawerOptions options = TrackingActivity.getOptionsFor(types, type);
                activityTypeItem.setOptions(new DrawerOptionsAdapter(this, TrackingActivity.getOptionsFor(types, type)), options.getSelectedIndex());
            }
        }
    }

    private boolean setStatisticsType(Shared.StatisticsType type) {
        statisticsType = type;
        Preferences.getInstance().setStatisticsType(type);
        // All three panels are hidden first (4 is View.INVISIBLE) and at most one is shown again
        // (0 is View.VISIBLE). A type not listed leaves all three hidden.
        statusPanel.setVisibility(4);
        gpsStatus.setVisibility(4);
        statisticsStatus.setVisibility(4);
        if (type == Shared.StatisticsType.TypeA) {
            statusPanel.setVisibility(0);
        } else if (type == Shared.StatisticsType.TypeB) {
            gpsStatus.setVisibility(0);
        } else if (type == Shared.StatisticsType.TypeC) {
            statisticsStatus.setVisibility(0);
        }
        return true;
    }

    private boolean showAdventureNear(Adventure adventure, TrackPoint point) {
        boolean shown = false;
        // A null point or adventure, or an adventure that fails isNear with 1000.0, returns false
        // and leaves the view untouched.
        if (point != null && adventure != null && adventure.isNear(point, 1000.0)) {
            resetAdventureView(false);
            ArrayList<Adventure> list = new ArrayList<>();
            list.add(adventure);
            confirmTracking(list, false);
            shown = true;
        }
        return shown;
    }

    private boolean showPoiById(Adventure adventure, String poiId) {
        boolean shown;
        if (adventure == null) {
            shown = false;
        } else if (poiId != null && poiId.length() != 0) {
            Poi poi = null;
            // For each record the first POI whose id matches is kept, and a record with no match
            // leaves the earlier result as it is, so the match from the last record that has one
            // wins. Without any match the method returns false.
            for (AdventureRecord record : adventure.getRecords()) {
                Iterator<Poi> iterator = record.getPois().iterator();
                while (true) {
                    Poi candidate;
                    if (iterator.hasNext()) {
                        candidate = iterator.next();
                        if (!candidate.getId().equals(poiId)) {
                            continue;
                        }
                    } else {
                        candidate = poi;
                    }
                    poi = candidate;
                    break;
                }
            }
            if (poi == null) {
                shown = false;
            } else {
                showPoiAt(poi, 1000, false);
                shown = true;
            }
        } else {
            shown = false;
        }
        return shown;
    }

    private boolean updateDistance(TrackPoint point, TrackPoint target) {
        boolean close = false;
        if (!distanceDisabled) {
            // A point selected on the track marker layer replaces the target passed in.
            TrackPoint selected = trackMarkerLayer.getSelectedPoint();
            if (selected != null) {
                target = selected;
            }
            if (point != null && target != null) {
                // Example for the close test below: a value of 16 from map.h().d() gives -(16 -
                // 21) * 5 = 25, so 25 or less counts as close. A value of 21 or more gives a
                // threshold of zero or less, so nothing is ever close.
                float distanceTo = point.distanceTo(target);
                // The "close" threshold grows as the map zooms out
                close = distanceTo <= -(map.h().d() - 21) * 5;
                // A distance of exactly zero leaves the previous text on screen unchanged.
                if (distanceTo > 0.0F) {
                    // numberFormat is shared between calls and may still hold two fraction digits
                    // from an earlier long distance, so both limits are reset each time.
                    numberFormat.setMaximumFractionDigits(0);
                    numberFormat.setMinimumFractionDigits(0);
                    String units = TrackingData.getDistanceUnit();
                    int unitSize;
                    if (TrackingData.getUnitType() == TrackingData.UnitType.Metric) {
                        unitSize = 1000;
                    } else {
                        unitSize = 5280;
                    }
                    // Only values strictly above unitSize switch to the long unit. For example,
                    // 2500 with the metric setting becomes "2.50" plus the long unit, while 1000
                    // stays "1000" plus the short unit.
                    if (distanceTo > unitSize) {
                        distanceTo /= (float) unitSize;
                        numberFormat.setMaximumFractionDigits(2);
                        numberFormat.setMinimumFractionDigits(2);
                        units = TrackingData.getLongDistanceUnit();
                    }
                    if (distanceText != null) {
                        distanceText.setText(numberFormat.format(distanceTo) + units);
                    }
                }
            }
        }
        return close;
    }

    private boolean checkAdventuresAt(boolean forceTracking, TrackPoint point) {
        setAutoCenter(false);
        return findAdventuresAt(forceTracking, point);
    }

    private void enableScreenOn() {
        // Above SDK 16 the window flag 128 (FLAG_KEEP_SCREEN_ON) is used. It needs no release,
        // unlike the wake lock below.
        if (Build.VERSION.SDK_INT > 16) {
            getWindow().addFlags(128);
        } else {
            // Older devices keep the screen on through a wake lock
            wakeLock = ((PowerManager) getSystemService("power")).newWakeLock(10, getClass().getName());
            wakeLock.acquire();
        }
    }

    private void clearScreenOnAsync() {
        // Posted to the UI thread so it can be called from tracker or worker threads.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ActivityMap.this.clearScreenOn();
            }
        });
    }

    private void clearScreenOn() {
        if (Build.VERSION.SDK_INT > 16) {
            getWindow().clearFlags(128);
        } else if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    private void createTracker() {
        // compassOverlay and trackLayer are passed as they are at this call, so they must be
        // created first.
        tracker = new Tracker(this, compassOverlay, trackLayer);
        tracker.init();
    }

    private void refreshDrawer() {
        drawerAdapter.notifyDataSetChanged();
        // Needs tracker to be created already.
        updateTrackingMenu(tracker.isTracking(), tracker.isPaused());
    }

    private boolean hasGpsFix() {
        boolean hasFix = false;
        if (tracker != null) {
            TrackPoint point = tracker.getLastPoint();
            // Only a point whose provider is "gps" counts as a fix. With no tracker the method
            // returns false and shows no message.
            if (point != null && point.getProvider().equals("gps")) {
                hasFix = true;
            } else {
                showMessage(super.getString(R.string.msg_wait_for_gps_fix));
            }
        }
        return hasFix;
    }

    private boolean onStartTracking() {
        // The project check comes before the fix check. A track still running is stopped before
        // the new recording starts.
        if (Shared.config.hasSigns() && Project.getCurrent() == null) {
            showMessage(super.getString(R.string.msg_select_project));
        } else if (hasGpsFix()) {
            if (tracker.isTracking()) {
                onStopTracking();
            }
            // Null starts a plain recording that is not tied to an adventure.
            startRecording((Adventure) null);
            floatingMenu.setIcon(R.id.action_tracking_stop, R.drawable.ic_float_menu_stop);
            refreshMenu();
            setIdleControlsVisible(false);
        }
        return true;
    }

    private boolean onStartAdventure() {
        if (Shared.config.hasSigns() && Project.getCurrent() == null) {
            showMessage(super.getString(R.string.msg_select_project));
        } else if (hasGpsFix()) {
            if (tracker.isTracking()) {
                onStopTracking();
            }
            AdventureList adventures = new AdventureList(false);
            // An adventureId of zero means no adventure is chosen, so one is searched for on a
            // worker thread. The stop icon is set at once, before that search ends.
            if (adventureId == 0L) {
                workerThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ActivityMap.this.findAdventureToStart(false);
                    }
                });
                workerThread.start();
            } else {
                Adventure adventure = adventures.load(adventureId);
                // If the id no longer loads, the method returns without changing the menu.
                if (adventure == null) {
                    return true;
                }
                startRecording(adventure);
            }
            floatingMenu.setIcon(R.id.action_tracking_stop, R.drawable.ic_float_menu_stop_adventure);
            refreshMenu();
        }
        return true;
    }

    private boolean onStopTracking() {
        setTrackingControlsVisible(false);
        setAdventureControlsVisible(false);
        tracker.setActive(false);
        adventureStarted = false;
        // The adventure item layer is re-enabled only when no specific adventure was chosen.
        if (adventureId == 0L) {
            adventureItemLayer.setEnabled(true);
        }
        if (trackOverlayLayer != null) {
            trackOverlayLayer.setEnabled(true);
        }
        setIdleControlsVisible(true);
        refreshMenu();
        directionsLayer.setEnabled(false);
        return true;
    }

    private boolean centerOnLocation() {
        TrackPoint point = null;
        if (tracker != null) {
            point = tracker.getLastPoint();
        }
        if (point != null) {
            stopMapAnimation();
            // The compass is switched off so it does not rotate the map during the move. The saved
            // mode is restored after a delay.
            Compass.Mode mode = compass.getMode();
            if (mode != Compass.Mode.OFF) {
                compass.setMode(Compass.Mode.OFF);
            }
            org.oscim.core.e position = map.h();
            if (point != null) {
                position.a(point.getGeoPoint());
            }
            animateToViewport(1000L, position);
            setCompassModeDelayed(mode);
            // With no selected point the distance label is removed (8 is View.GONE).
            if (trackMarkerLayer.getSelectedPoint() == null) {
                distanceText.setVisibility(8);
            }
        }
        return true;
    }

    /**
     * Synchronized so concurrent lookups of the last track point do not overlap.
     */
    private synchronized TrackPoint findLastTrackPoint() {
        return findTrackPoint((org.oscim.core.e) null);
    }

    private void dismissAlertDialog() {
        if (alertDialog != null) {
            alertDialog.dismiss();
            alertDialog = null;
        }
    }

    private void buildDrawerMenu() {
        // Used as a flag: nonzero unless the app type is Ubicarta.
        int showLinks = AppBase.getFlavor().getAppType() != Shared.AppType.Ubicarta ? 1 : 0;
        int showSigns = Shared.config.hasSigns() && Shared.config.getSignType() != Sign.Type.Simple ? 1 : 0;
        ArrayList<DrawerItem> list = new ArrayList<>();
        list.add(new DrawerActionItem(R.id.action_data, R.drawable.ic_menu_data, R.string.menu_data));
        list.add(new DrawerActionItem(R.id.action_favorites, R.drawable.ic_action_favorites, R.string.action_favorites));
        list.add(new DrawerActionItem(R.id.action_nearme, R.drawable.ic_menu_nearme, R.string.action_nearme));
        if (showSigns != 0) {
            list.add(new DrawerActionItem(R.id.action_signs, R.drawable.ic_menu_sign, R.string.action_signs));
        }
        list.add(new DrawerHeaderItem(R.string.prefs_map));
        list.add(new DrawerActionItem(R.id.action_maps, R.drawable.ic_menu_map, R.string.menu_map_source));
        // The legend entry appears only for map configs whose id starts with "tn".
        if (mapConfig != null && mapConfig.getId().startsWith("tn")) {
            list.add(new DrawerActionItem(R.id.action_legend, R.drawable.ic_menu_legend, R.string.action_legend));
        }
        if (features.hasTracking()) {
            list.add(new DrawerHeaderItem(R.string.menu_tracking_header));
            DrawerOptions options = TrackingActivity.getOptions(Preferences.getInstance().getActivityType());
            activityTypeItem = new DrawerSelectorItem(new DrawerOptionsAdapter(this, options), options.getSelectedIndex());
            activityTypeItem.setListener(new DrawerSelectorItem.Listener() {
                @Override
                public void onSelected(DrawerOptionsAdapter adapter, int position) {
                    // Selections that arrive while drawerUpdating is set are ignored, so
                    // refreshing the options does not overwrite the stored activity type.
                    if (!ActivityMap.this.drawerUpdating) {
                        DrawerOption item = (DrawerOption) adapter.getItem(position);
                        if (item != null) {
                            int id = item.getId();
                            Preferences.getInstance().setActivityType(TrackingActivity.ActivityType.fromId(id));
                        }
                    }
                }
            });
            list.add(activityTypeItem);
        }
        list.add(new DrawerHeaderItem(R.string.menu_utils_header));
        list.add(new DrawerActionItem(R.id.action_settings, R.drawable.ic_menu_settings, R.string.menu_settings));
        if (showLinks != 0 && Shared.config.getProviderType() != Shared.ProviderType.Api) {
            list.add(new DrawerActionItem(R.id.action_help, R.drawable.ic_float_menu_help, R.string.action_help));
            list.add(new DrawerActionItem(R.id.action_sollerix, R.drawable.ic_menu_sollerix, R.string.sollerix));
        }
        drawerAdapter = new DrawerAdapter(getApplicationContext(), list, true);
        drawerList.setAdapter(drawerAdapter);
    }

    private void showShareLocation() {
        if (!floatingMenu.isVisible(R.id.action_share_location)) {
            // Checked first so the menu is refreshed only when visibility actually changes.
            floatingMenu.setVisible(R.id.action_share_location, true);
            floatingMenu.refresh();
        }
    }

    private void buildFloatingMenu() {
        // With simple signs, the work item sign action replaces the share location action.
        int simpleSigns = Shared.config.hasSigns() && Shared.config.getSignType() == Sign.Type.Simple ? 1 : 0;
        floatingMenu = new FloatingMenu(this);
        if (AppBase.hasGps()) {
            floatingMenu.addItem(R.id.action_location_center, R.drawable.ic_float_menu_location_center);
            floatingMenu.addItem(R.id.action_tracking_start_adventure, R.drawable.ic_float_menu_play_adventure, false);
            floatingMenu.addItem(R.id.action_tracking_start, R.drawable.ic_float_menu_play);
        }
        floatingMenu.addItem(R.id.action_tracking_stop, R.drawable.ic_float_menu_stop, false);
        floatingMenu.addItem(R.id.action_tracking_pause, R.drawable.ic_float_menu_pause, false);
        floatingMenu.addItem(R.id.action_tracking_resume, R.drawable.ic_float_menu_resume, false);
        if (simpleSigns != 0) {
            floatingMenu.addItem(R.id.action_add_workitem_sign, R.drawable.ic_float_menu_workitem_sign);
            floatingMenu.addItem(R.id.action_add_point, R.drawable.ic_float_menu_point_add);
        } else {
            floatingMenu.addItem(R.id.action_add_point, R.drawable.ic_float_menu_point_add);
            // Added hidden; showShareLocation makes it visible later.
            floatingMenu.addItem(R.id.action_share_location, R.drawable.ic_menu_share, false);
        }
        floatingMenu.setListener(new FloatingMenu.Listener() {
            @Override
            public void onExpand() {
                ActivityMap.this.drawerLayout.b();
                ActivityMap.this.popupMenu.b();
                MapBubble.hideAll();
            }

            @Override
            public void onItemClick(int itemId) {
                ActivityMap.this.onMenuAction(itemId);
            }
        });
        floatingMenu.refresh();
    }

    private boolean openNearMe() {
        Intent intent = new Intent(this, ActivityFavorites.class);
        intent.putExtra("is_near", true);
        super.startActivity(intent);
        return true;
    }

    private void resetNorth() {
        Compass.Mode mode = Compass.Mode.OFF;
        compass.setMode(mode);
        Preferences.getInstance().setCompassMode(mode);
        map.i().a(0.0);
        map.i().b(0.0F);
        compass.setRotation(0.0F, 0.0F);
        // Menus are marked for refresh only when the map was not already north-up.
        if (!northUp) {
            northUp = true;
            northUpMenuPending = true;
            rotationMenuPending = true;
            refreshMenu();
        }
    }

    private boolean openDeveloperPage() {
        Intent intent = new Intent("android.intent.action.VIEW");
        // 268435456 is FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(268435456);
        intent.setData(Uri.parse("https://play.google.com/store/apps/dev?id=DEVELOPER_ID"));
        startActivity(intent);
        return true;
    }

    private boolean showHelp() {
        Help.show(this);
        return true;
    }

    private boolean showGuide() {
        Help.showGuide(this);
        return true;
    }

    private boolean openMapDownload() {
        // When offline nothing is shown, but the action still counts as handled.
        if (AppBase.isOnline()) {
            showMapDownload(true);
        }
        return true;
    }

    private void scheduleHide() {
        // Removing the pending callback first keeps only one hide scheduled, restarting the 5
        // second wait.
        hideHandler.removeCallbacks(hideRunnable);
        hideHandler.postDelayed(hideRunnable, 5000L);
    }

    private void showDistanceIfNeeded() {
        // While an adventure source is active the distance label is kept hidden.
        if (adventureSource != null && adventureSource.isActive()) {
            distanceText.setVisibility(4);
        } else if (showDistance && (adventureId == 0L || tracker.isTracking()) && tracker != null && tracker.getLastPoint() != null) {
            distanceText.setVisibility(0);
            // Without a selected point the label is hidden again after 5 seconds. With one it
            // stays visible.
            if (trackMarkerLayer.getSelectedPoint() == null) {
                distanceHandler.removeCallbacks(distanceRunnable);
                distanceHandler.postDelayed(distanceRunnable, 5000L);
            }
        }
    }

    private void showStageInfo() {
        hidePopups();
        // While tracking, the tracked adventure is shown instead of currentAdventure.
        showAdventureStage(tracker != null && tracker.isTracking() ? tracker.getAdventure() : currentAdventure, currentStage);
    }

    private void showPoiInfo() {
        hidePopups();
        if (currentPoi != null) {
            PoiLink link = new PoiLink(currentPoi.getLinkProvider(), currentPoi.getLinkKey(), currentPoi.getLinkExtra());
            // A valid link opens the link screen. Otherwise the POI title and description are
            // shown in a dialog.
            if (link.isValid()) {
                Intent intent = new Intent(this, ActivityLinkPoi.class);
                intent.putExtra("poi_id", link.getId());
                intent.putExtra("args_lat", link.getLatitude());
                intent.putExtra("args_lng", link.getLongitude());
                intent.putExtra("args_hide_menu", true);
                super.startActivity(intent);
            } else {
                PoiInfoDialog dialog = new PoiInfoDialog();
                dialog.setContent(currentPoi.getTitle(), currentPoi.getDescription());
                dialog.show(super.getSupportFragmentManager(), "MapPoi");
            }
        }
    }

    private void hideStateButton() {
        stateButton.setVisibility(8);
    }

    private void applyMapTheme() {
        // Raster maps skip theming.
        if (mapConfig.getMapType() != Shared.MapType.Raster) {
            org.oscim.theme.b theme = org.oscim.theme.g.a(Preferences.getInstance().getMapTheme());
            theme.a(Preferences.getInstance().getMapThemeStyle());
            map.a(theme, true);
        }
    }
}
