package sollerix.lib.activities;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.controls.ImageDirection;
import sollerix.lib.controls.VerticalLine;
import sollerix.lib.controls.floatingmenu.FloatingMenu;
import sollerix.lib.controls.popupmenu.PopupMenu;
import sollerix.lib.download.DownloadManager;
import sollerix.lib.download.GeoBounds;
import sollerix.lib.exchange.ExchangeFormat;
import sollerix.lib.gps.LocationListener;
import sollerix.lib.hooks.ActivityHooks;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventureItem2;
import sollerix.lib.maps.data.adventures.AdventureList;
import sollerix.lib.maps.data.adventures.AdventureMarker;
import sollerix.lib.maps.data.adventures.AdventurePoint2;
import sollerix.lib.maps.data.adventures.AdventureSource;
import sollerix.lib.maps.data.adventures.tasks.AdventureTasks;
import sollerix.lib.maps.layers.Compass;
import sollerix.lib.maps.layers.MarkerLayer;
import sollerix.lib.maps.layers.MarkerTapSource;
import sollerix.lib.maps.layers.PoiLayer;
import sollerix.lib.maps.layers.PoiMarkerLayer;
import sollerix.lib.maps.layers.SignItem;
import sollerix.lib.maps.layers.SignLayer;
import sollerix.lib.maps.layers.SiteLayer;
import sollerix.lib.maps.layers.SvgBitmap;
import sollerix.lib.maps.layers.TrackLayer2;
import sollerix.lib.maps.providers.MapProviderListener;
import sollerix.lib.settings.Preferences;
import sollerix.lib.signs.SignChanges;
import sollerix.lib.signs.SignEvents;
import sollerix.lib.signs.work.WorkDistanceTracker;
import sollerix.lib.signs.work.WorkItem;
import sollerix.lib.signs.work.WorkItemType1;
import sollerix.lib.sites.SiteMarker;
import sollerix.lib.storage.Storage;
import sollerix.lib.tracking.TrackList;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.Tracker;
import sollerix.lib.tracking.TrackingDirections;
import sollerix.lib.tracking.WaypointList;
import sollerix.lib.utils.OrientationUtils;
import sollerix.lib.utils.RingtoneUtils;
import sollerix.lib.utils.TimeReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.view.Display;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import org.oscim.core.BoundingBox;
import org.oscim.core.GeoPoint;
import org.oscim.core.MapPosition;
import org.oscim.layers.Layer;
import org.oscim.layers.marker.MarkerSymbol;
import org.oscim.map.Map;

public class ActivityMap extends FragmentActivity
        implements MapDialogs.DialogListener, ActivityHooks.ActivityHookListener,
        DownloadManager.DownloadListener, LocationListener, AdventureSource.AdventureEvents,
        AdventureTasks.AdventureTaskListener, MapProviderListener, SignEvents.SignEventListener,
        SignChanges.SignChangeListener, Tracker.TrackerListener, TimeReceiver.TimeTickListener,
        Map.a, Map.b_2 {

    //  -------------------------------------------------------------------  static members ---------------------------------------------------------------------

    public static ActivityMap instance;

    //  -------------------------------------------------------------------  private members ---------------------------------------------------------------------

    private boolean isResumed;
    private boolean isSimulating;
    private boolean isInBackground;
    /**
     * lastTapTime and lastTouchTime are the time and id of the last status shown. lastUpdateTime
     * is the last direction update applied.
     */
    private long lastUpdateTime, lastTouchTime, lastTapTime;

    private Tracker tracker;
    private TrackingDirections.TrackingTypeEnum trackingType;

    private Map map;
    private TrackLayer2<org.oscim.layers.marker.c> markerLayer2;
    private PoiMarkerLayer adventureCompassLayer;
    private MarkerTapSource<org.oscim.layers.marker.c> adventureItemLayer;

    private FrameLayout contentFrame;
    private PopupMenu popupMenu;
    private FloatingMenu floatingMenu;
    private DrawerLayout drawerLayout;

    private TextView titleText;
    private TextView coordinatesText;
    private TextView distanceLabel, speedLabel, avgSpeedLabel;
    private TextView adventurePrimaryLabel, adventureSecondaryLabel, adventureTertiaryLabel;
    private TextView altitudeGainText, durationText, altitudeLossText;

    private RelativeLayout defaultLayout, statusPanel;
    private RelativeLayout adventureTrackLayout, adventureInfoLayout, activeLayout;
    private TextView gpsHintText;

    private VerticalLine altitudeLine, activeLine, adventureTrackLine;
    private ImageDirection directionArrow, directionArrow2;
    private TextView distanceText, accuracyText, etaText, directionText;
    private ImageView compassIcon;
    private Compass compass;
    private boolean autoDirections;
    private final Handler handler;
    private final Runnable hideRunnable2;

    private long adventureId;
    private boolean adventureStarted;

    //  ----------------------------------------------------------------------------------------------------------
    //                                              private methods/inner classes
    //  ----------------------------------------------------------------------------------------------------------

    // track marker display
    private TrackPointHolder createTrackMarker(TrackPoint point, boolean isMove) {
        // A null position makes findTrackPoint use the map's current position.
        return createTrackMarkerAt(point, isMove, null);
    }

    // track marker display
    private TrackPointHolder createTrackMarkerAt(TrackPoint point, boolean isMove, MapPosition position) {
        // While in the background no views are touched and null is returned, so callers must
        // accept null.
        if(isInBackground) {
            return null;
        }
        boolean isHandled = false;
        boolean hasRotation = map.h().b() != 0f;
        // A null point falls back to the tracker's last point. If there is no tracker, it stays
        // null.
        TrackPoint trackPoint = point == null && tracker != null ? tracker.getLastPoint() : point;
        TrackPoint otherPoint;
        // Without a track point, the point at the center of the map is used.
        if(trackPoint == null) {
            otherPoint = findTrackPoint(position);
        } else if(compass.getMode() != Compass.Mode.C3D) {
            otherPoint = findTrackPoint(position);
            // the tracked point wins over the map center when both are close
            isHandled = isNearby(trackPoint, otherPoint);
            if(isHandled) {
                otherPoint = trackPoint;
            }
        } else {
            // In C3D mode the tracked point is always used and the map center is ignored.
            otherPoint = trackPoint;
        }

        // Reached with a null value only when findTrackPoint failed. The caller's point is then
        // the last fallback.
        if(otherPoint == null) {
            otherPoint = point;
        }
        if(otherPoint == null) {
            return null;
        }
        // The isResumed field holds this result. It is true only when the map is not rotated, the
        // tracked point did not replace the center, and the compass is not in C3D mode.
        isResumed = (hasRotation || isHandled || compass.getMode() == Compass.Mode.C3D) == false;
        // The compass icon and GPS hint are only changed while no marker is selected. A selection
        // keeps their current state.
        if(markerLayer2.getSelectedItem() == null) {
            compassIcon.setVisibility(isResumed ? View.VISIBLE : View.GONE);
        }
        if(!isResumed && markerLayer2.getSelectedItem() == null) {
            gpsHintText.setVisibility(View.GONE);
        }
        updateTrackDisplay(otherPoint, tracker.getTrack(), isMove);
        // The flag is true when the tracked point replaced the map center.
        return new TrackPointHolder(otherPoint, isHandled);
    }

    public static ActivityMap getInstance() {
        return instance;
    }

    // track point at the center of the given (or current) map position
    private synchronized TrackPoint findTrackPoint(MapPosition position) {
        GeoPoint center = null;
        try {
            MapPosition pos = position == null ? map.h() : position;
            center = pos.f();
            return new TrackPoint(center.a(), center.b());
        } catch (Exception ex) {
            AppBase.getInstance().getLogger().logException(ex, ActivityMap.class);
        }
        return null;
    }

    // formats specified direction into label
    private String formatDistance(float direction) {
        float offset = 360f / 32;
        if (direction < 0) {
            direction += 360f;
        }
        int label;
        if (direction < offset) {
            label = R.string.label_direction_1;        // N
        } else if (direction < 3 * offset) {
            label = R.string.label_direction_2;        // N-N-O
        } else if (direction < 5 * offset) {
            label = R.string.label_direction_3;        // N-O
        } else if (direction < 7 * offset) {
            label = R.string.label_direction_4;        // O-N-O
        } else if (direction < 9 * offset) {
            label = R.string.label_direction_5;        // O
        } else if (direction < 11 * offset) {
            label = R.string.label_direction_6;        // O-S-O
        } else if (direction < 13 * offset) {
            label = R.string.label_direction_7;        // S-O
        } else if (direction < 15 * offset) {
            label = R.string.label_direction_8;        // S-S-O
        } else if (direction < 17 * offset) {
            label = R.string.label_direction_9;        // S
        } else if (direction < 19 * offset) {
            label = R.string.label_direction_10;        // S-S-W
        } else if (direction < 21 * offset) {
            label = R.string.label_direction_11;        // S-W
        } else if (direction < 23 * offset) {
            label = R.string.label_direction_12;        // W-S-W
        } else if (direction < 25 * offset) {
            label = R.string.label_direction_13;        // W
        } else if (direction < 27 * offset) {
            label = R.string.label_direction_14;        // W-N-W
        } else if (direction < 29 * offset) {
            label = R.string.label_direction_15;        // N-W
        }  else if (direction < 31 * offset) {
            label = R.string.label_direction_16;        // N-N-W
        } else {
            label = R.string.label_direction_1;        // N
        }
        return label != 0 ? super.getString(label) : "";
    }

    // retrieves a enlarged version of bounds defined by 2.8x
    private BoundingBox enlargeBounds(BoundingBox bounds) {
        final double facA = 2.8;
        GeoPoint center = bounds.d();
        double left = bounds.g() - ((bounds.g() - center.a()) * facA);
        double right = bounds.e() + ((center.a() - bounds.e()) * facA);
        double top = bounds.h() - ((bounds.h() - center.b()) * facA);
        double bottom = bounds.f() + ((center.b() - bounds.f()) * facA);
        return new BoundingBox(left, top, right, bottom);
    }

    // creates a marker symbol from an SVG bitmap
    private MarkerSymbol createMarkerSymbol(String filename, MarkerSymbol.HotspotPlace place) {
        // Returns null when the SVG cannot be loaded, so callers must check the result.
        org.oscim.android.canvas.a drawable = SvgBitmap.loadBitmapDrawable(filename, SvgBitmap.ViewType.Medium);
        if(drawable == null) {
            return null;
        }
        return new MarkerSymbol(drawable, place);
    }

    // menu selected event handler
    private void onItemSelected(int position, long id) {
        // The drawer closes only when the handler reports the item as handled.
        if(onMenuItemSelected2((int)id)) {
            drawerLayout.i(contentFrame);
        }
    }

    /**
     * Both defaults are overwritten by every branch of directionFor.
     */
    private static class DirectionIcon {
        public int iconRes = R.drawable.ic_navigation_arrow_0;
        public int labelRes = R.string.label_direction_string_315;
    }

    // find best matching direction step (arrow and string)
    private DirectionIcon directionFor(float direction, boolean absolute) {
        DirectionIcon icon = new DirectionIcon();
        if(direction < 0) {
            direction += 360;
        }
        if (direction > 352.5f || direction < 7.5f) {
            icon.iconRes = R.drawable.ic_navigation_arrow_0;
            icon.labelRes = absolute ? R.string.label_direction_string_0_now : R.string.label_direction_string_0;
        } else if (direction < 22.5f) {
            icon.iconRes = R.drawable.ic_navigation_arrow_15;
            icon.labelRes = absolute ? R.string.label_direction_string_45_now : R.string.label_direction_string_45;
        } else if (direction < 37.5f) {
            icon.iconRes = R.drawable.ic_navigation_arrow_30;
            icon.labelRes = absolute ? R.string.label_direction_string_45_now : R.string.label_direction_string_45;
        } else if (direction < 52.5f) {
            icon.iconRes = R.drawable.ic_navigation_arrow_45;
            icon.labelRes = absolute ? R.string.label_direction_string_45_now : R.string.label_direction_string_45;
        } else if (direction < 67.5f) {
            icon.iconRes = R.drawable.ic_navigation_arrow_60;
            icon.labelRes = absolute ? R.string.label_direction_string_45_now : R.string.label_direction_string_45;
        } else if (direction < 82.5f) {
            icon.iconRes = R.drawable.ic_navigation_arrow_75;
            icon.labelRes = absolute ? R.string.label_direction_string_90_now : R.string.label_direction_string_90;
        } else if (direction < 97.5f) {
            icon.iconRes = R.drawable.ic_navigation_arrow_90;
            icon.labelRes = absolute ? R.string.label_direction_string_90_now : R.string.label_direction_string_90;
        } else if (direction < 112.5f) {
            icon.iconRes = R.drawable.ic_navigation_arrow_105;
            icon.labelRes = absolute ? R.string.label_direction_string_90_now : R.string.label_direction_string_90;
        } else if (direction < 127.5f) {
            icon.iconRes = R.drawable.ic_navigation_arrow_120;
            icon.labelRes = absolute ? R.string.label_direction_string_135_now : R.string.label_direction_string_135;
        } else if (direction < 142.5f) {
            icon.iconRes = R.drawable.ic_navigation_arrow_135;
            icon.labelRes = absolute ? R.string.label_direction_string_135_now : R.string.label_direction_string_135;
        } else if (direction < 179.5f) {
            icon.iconRes = R.drawable.ic_navigation_arrow_150;
            icon.labelRes = absolute ? R.string.label_direction_string_135_now : R.string.label_direction_string_135;
        } else if (direction < 217.5f) {
            icon.iconRes = R.drawable.ic_navigation_arrow_210;
            icon.labelRes = absolute ? R.string.label_direction_string_225_now : R.string.label_direction_string_225;
        } else if (direction < 232.5f) {
            icon.iconRes = R.drawable.ic_navigation_arrow_225;
            icon.labelRes = absolute ? R.string.label_direction_string_225_now : R.string.label_direction_string_225;
        } else if (direction < 247.5f) {
            icon.iconRes = R.drawable.ic_navigation_arrow_240;
            icon.labelRes = absolute ? R.string.label_direction_string_225_now : R.string.label_direction_string_225;
        } else if (direction < 262.5f) {
            icon.iconRes = R.drawable.ic_navigation_arrow_255;
            icon.labelRes = absolute ? R.string.label_direction_string_270_now : R.string.label_direction_string_270;
        } else if (direction < 277.5f) {
            icon.iconRes = R.drawable.ic_navigation_arrow_270;
            icon.labelRes = absolute ? R.string.label_direction_string_270_now : R.string.label_direction_string_270;
        } else if (direction < 292.5f) {
            icon.iconRes = R.drawable.ic_navigation_arrow_285;
            icon.labelRes = absolute ? R.string.label_direction_string_270_now : R.string.label_direction_string_270;
        } else if (direction < 307.5f) {
            icon.iconRes = R.drawable.ic_navigation_arrow_300;
            icon.labelRes = absolute ? R.string.label_direction_string_315_now : R.string.label_direction_string_315;
        } else if (direction < 322.5f) {
            icon.iconRes = R.drawable.ic_navigation_arrow_315;
            icon.labelRes = absolute ? R.string.label_direction_string_315_now : R.string.label_direction_string_315;
        } else if (direction < 337.5f) {
            icon.iconRes = R.drawable.ic_navigation_arrow_330;
            icon.labelRes = absolute ? R.string.label_direction_string_315_now : R.string.label_direction_string_315;
        } else {
            icon.iconRes = R.drawable.ic_navigation_arrow_345;
            icon.labelRes = absolute ? R.string.label_direction_string_315_now : R.string.label_direction_string_315;
        }
        return icon;
    }

    /**
     * The distance counter is reset after the new sign is saved and selected, so measuring starts
     * from that sign.
     */
    private void createSignWork(int subType, TrackPoint point) {
        WorkItemType1 work = (WorkItemType1)WorkItem.create(1, point);
        work.setSubType(subType);
        selectSign(work.saveNew());

        WorkDistanceTracker.resetDistance();
    }

    private void addLayerAt(int index, Layer layer) {
        map.j().add(index, layer);
    }

    /**
     * popupMenu is shown here but never hidden; hiding affects only the floating menu.
     */
    private void setOverlayVisible(int index, boolean visible) {
        if(visible) {
            floatingMenu.show();
            popupMenu.show();
        }
        else {
            floatingMenu.hide();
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
            ActivityMap.this.onItemSelected(position, id);
        }
    }

    /**
     * This does nothing while no activity instance exists.
     */
    public static void updateTime(long time) {
        if(instance != null) {
            instance.selectAdventureById(time);
        }
    }

    private void showAdventureStatus(long time, long id) {
        showAdventureStatusAnimated(time, id, false);
    }

    private void showAdventureStatusAnimated(long time, long id, boolean manual) {
        showAdventureStatusTimed(time, id, true, manual);
    }

    // manual: shown on request, kept longer and not replaced by later automatic updates
    private void showAdventureStatusTimed(long time, long id, boolean navigate, boolean manual) {
        // lastTapTime and lastTouchTime store the time and id of the previous call, so a repeated
        // call with the same pair does nothing. A negative stored id always lets the call through.
        if(lastTapTime != time || lastTouchTime != id || lastTouchTime < 0) {
            lastTapTime = time;
            lastTouchTime = id;

            // Once a manual call sets autoDirections, later automatic calls return here. They
            // still overwrite the stored time and id above, so the same pair will not pass again.
            if(manual) {
                autoDirections = true;
            } else if(autoDirections) {
                return;
            }

            if(navigate && id > 0) {
                navigateTo(id);
            }
            directionArrow.setVisibility(View.VISIBLE);
            directionArrow2.setVisibility(View.INVISIBLE);
            directionText.setVisibility(View.VISIBLE);
            coordinatesText.setVisibility(View.INVISIBLE);

            // A manual request stays on screen for 7 s, an automatic one for 5 s.
            int delay = manual ? 7000 : 5000; // 7 secs or 5 secs

            // The pending hide is removed before posting, so only one hide is queued and each call
            // restarts the countdown.
            handler.removeCallbacks(hideRunnable2);
            handler.postDelayed(hideRunnable2, delay);
        }
    }

    private void updateTrackingType(long lastDirectionUpdate, TrackingDirections.TrackingTypeEnum trackingType) {
        // The new type and timestamp are stored only when both differ from the stored ones.
        if (this.trackingType != trackingType && this.lastUpdateTime != lastDirectionUpdate) {
            this.lastUpdateTime = lastDirectionUpdate;
            this.trackingType = trackingType;

            navigateTo(lastDirectionUpdate);
        }
    }

    // opens the adventure with the given id in simulation mode
    private void startAdventure(long adventureId, String areaId) {
        // Nothing happens without a map, while an adventure is started or simulating, or for id 0.
        if(map == null || adventureStarted || isSimulating || adventureId == 0) {
            return;
        }
        Adventure adventure = new Adventure(adventureId);
        // Stops when tryOpenAdventure handled the adventure or the id is already the current one.
        if(tryOpenAdventure(adventure, areaId) || this.adventureId == adventureId) {
            return;
        }
        // The mode is set before showing the adventure, so the label fields already point at the
        // simulation panel.
        setMapMode(MapMode.AdventureSimulation);
        showAdventure(adventure);
        showAdventureMarkers(adventure);
        if(this.tracker != null) {
            showAdventureNear(adventure, this.tracker.getLastPoint());
        }
    }

    // -----------------------------------------------------------------------  private inner classes ---------------------------------------------------------------------

    private class AdventureItemListener implements MarkerTapSource.PoiTapListener {
        @Override
        public boolean onTap(int index, Object layerItem) {
            // A short tap always returns false, so it is never consumed here. Only a long tap
            // opens the adventure.
            return ignoreAdventure(index, (AdventureItem2) layerItem);
        }

        @Override
        public boolean onLongTap(int index, Object item) {
            return onAdventureItemClick(index, (AdventureItem2) item);
        }

        public boolean ignoreAdventure(int event, AdventureItem2 adventure) {
            return false;
        }

        public boolean onAdventureItemClick(int event, AdventureItem2 adventure) {
            ActivityMap.this.onAdventureChanged(adventure.getAdventure());
            return true;
        }
    }

    private class AdventureMarkerListener implements MarkerLayer.MarkerTapListener<AdventureMarker> {
        @Override
        public boolean onAdventureTap(int event, AdventureMarker marker) {
            // Taps start tracking only while the tracker is tracking or a simulation runs.
            // Otherwise the tap is left unconsumed.
            if(tracker.isTracking() || isSimulating) {
                ActivityMap.this.startTracking(marker.getAdventure(), marker.getIndex());
                return true;
            }
            return false;
        }

        @Override
        public boolean onAdventureLongTap(int event, AdventureMarker marker) {
            return false;
        }

        @Override
        public boolean onAreaTap(int event, AdventurePoint2 layerItem) {
            return false;
        }

        @Override
        public boolean onAreaLongTap(int event, AdventurePoint2 layerItem) {
            return false;
        }
    }

    private class AdventureOverlayListener implements PoiLayer.PoiListener<AdventurePoint2> {
        @Override
        public boolean onTap(int event, AdventurePoint2 layerItem) {
            return false;
        }

        @Override
        public boolean onLongTap(int event, AdventurePoint2 layerItem) {
            return false;
        }
    }

    private class SiteMarkerListener implements SiteLayer.SiteListener<SiteMarker> {
        @Override
        public boolean onTap(int event, SiteMarker marker) {
            return false;
        }

        @Override
        public boolean onLongTap(int event, SiteMarker marker) {
            return false;
        }
    }

    private static class AdventureEntry {

        AdventureList adventure;
        ArrayList<AdventureItem2> individualMarkers;

        AdventureEntry(AdventureList adventure, ArrayList<AdventureItem2> markers) {
            this.adventure = adventure;
            this.individualMarkers = markers;
        }
    }

    private enum MapMode {
        None, Track, AdventureSimulation, AdventureTrack
    }

    private class LayerItemListener implements SignLayer.SignListener<SignItem> {
        @Override
        public boolean onItemTap(int event, SignItem item) {
            ActivityMap.this.openSignActivity(item.getSign());
            return true;
        }

        @Override
        public boolean onWaypointLongTap(int event, SignItem item) {
            return false;
        }
    }

    private void animateToBounds(long move, BoundingBox area) {
        // Durations below 250 ms are raised to 250. When shouldThrottle returns false the move is
        // skipped, and failures are only logged.
        move = move >= 250 ? move : 250; // 250 or bigger

        if(!shouldThrottle(move)) {
            return;
        }
        try {
            map.k().animateTo(move, area);
        } catch (Exception ex) {
            AppBase.getInstance().getLogger().logException(ex, ActivityMap.class);
        }
    }

    private void animateToCenter(long move, GeoPoint point) {
        move = move >= 250 ? move : 250; // 250 or bigger

        if(!shouldThrottle(move)) {
            return;
        }
        try {
            map.k().animateTo(move, point, 1, true);
        } catch (Exception ex) {
            AppBase.getInstance().getLogger().logException(ex, ActivityMap.class);
        }

    }

    private void animateToCenterZoom(long move, GeoPoint point, int zoomLevel) {
        move = move >= 250 ? move : 250; // 250 or bigger

        if(!shouldThrottle(move)) {
            return;
        }
        try {
            MapPosition pos = map.h();
            pos.setPosition(point.a(), point.b());
            pos.setZoomLevel(zoomLevel);
            map.k().animateTo(move, pos);
        } catch (Exception ex) {
            AppBase.getInstance().getLogger().logException(ex, ActivityMap.class);
        }
    }

    private void animateToViewport(long move, MapPosition view) {
        move = move >= 250 ? move : 250; // 250 or bigger
        if(!shouldThrottle(move)) {
            return;
        }
        try {
            map.k().animateTo(move, view);
        } catch (Exception ex) {
            AppBase.getInstance().getLogger().logException(ex, ActivityMap.class);
        }
    }

    private final void notifyTrackingEvent(long count, boolean alert, boolean vibrate, boolean keepScreenOn) {
        Preferences prefs = Preferences.getInstance();
        // Only a count exactly equal to Tracker.minSegments locks the orientation and selects the
        // longer vibration.
        boolean lastUpdate = (count == Tracker.minSegments);
        if(lastUpdate) {
            OrientationUtils.lock(this);
        }
        if(vibrate && prefs.isGpsNavigationVibrate()) {
            Vibrator vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
            // Patterns alternate off and on times in ms, starting with the delay. The long pattern
            // gives three buzzes over 720 ms, and the short one gives a single 250 ms buzz.
            long[] pattern = lastUpdate
                ? new long[] { 0, 100, 85, 100, 85, 350 }
                : new long[] { 0, 250 };
            vibrator.vibrate(pattern, -1); // -1 plays pattern once
        }
        if(alert && prefs.isGpsNavigationSound()) {
            RingtoneUtils.play(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        }
    }

    private void updateCoordinateLabels(Shared.CoordinatesType type) {
        // UTM hides distance and accuracy and shows the ETA; other types do the opposite.
        // INVISIBLE keeps their layout space.
        boolean hide = type == Shared.CoordinatesType.UTM;
        if(distanceText != null) {
            distanceText.setVisibility(hide ? View.INVISIBLE : View.VISIBLE);
        }
        if(accuracyText != null) {
            accuracyText.setVisibility(hide ? View.INVISIBLE : View.VISIBLE);
        }
        if(etaText != null) {
            etaText.setVisibility(!hide ? View.INVISIBLE : View.VISIBLE);
        }
    }

    private void shareKmlFile(Shared.ExchangeFile Kml, String format, TrackList tracks, WaypointList waypoints) {
        // save to storage directory first
        String filePath = ExchangeFormat.exportFile(Shared.ExchangeFile.KML, new File(Storage.getDirectory()), tracks, waypoints, format);

        // then share through a chooser
        Intent share = new Intent(android.content.Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(filePath)));
        share.setType("application/vnd.google-earth.kml+xml");
        startActivity(Intent.createChooser(share, super.getString(R.string.label_share_choose)));
    }

    /**
     * Markers are added to whatever the item layer already holds.
     */
    private void showAdventureSelection(AdventureEntry entry) {
        if(this.adventureItemLayer != null) {
            for (AdventureItem2 marker : entry.individualMarkers) {
                this.adventureItemLayer.addPoi(marker);
            }
        }
        if(this.adventureCompassLayer != null) {
            adventureCompassLayer.setActive(true);
            adventureCompassLayer.setAdventure(entry.adventure);
        }

        refreshTargetState();

        enlargeBounds(entry.adventure.getBounds());
    }

    /**
     * All three panels are hidden first. activeLayout still refers to the previous mode's panel at
     * this point, so that panel is hidden too. Mode None stops here and keeps the previous label
     * and line fields.
     */
    private void setMapMode(MapMode mode) {
        this.mapMode = mode;

        adventureInfoLayout.setVisibility(View.GONE);
        adventureTrackLayout.setVisibility(View.GONE);
        activeLayout.setVisibility(View.GONE);

        defaultLayout.setVisibility(View.VISIBLE);
        if(mode == MapMode.AdventureTrack) {
            if(showStatus) {
                adventureTrackLayout.setVisibility(View.VISIBLE);
            }
            // The shared label and line fields are pointed at the chosen panel's views, so later
            // updates write into the panel that is visible.
            activeLayout = adventureTrackLayout;
            activeLine = adventureTrackLine;
            altitudeGainText = adventurePrimaryLabel;
            durationText = adventureSecondaryLabel;
            altitudeLossText = adventureTertiaryLabel;
        } else if(mode == MapMode.AdventureSimulation) {
            defaultLayout.setVisibility(View.GONE);
            adventureInfoLayout.setVisibility(View.VISIBLE);
            activeLayout = adventureInfoLayout;
            activeLine = altitudeLine;
            altitudeGainText = distanceLabel;
            durationText = speedLabel;
            altitudeLossText = avgSpeedLabel;
        } else if(mode == MapMode.Track) {
            if(showStatus) {
                statusPanel.setVisibility(View.VISIBLE);
            }
            activeLayout = statusPanel;
            activeLine = null;
            // In Track mode durationText and activeLine are null, so code that writes to them must
            // check for null.
            altitudeGainText = descentLabel;
            durationText = null;
            altitudeLossText = altitudeTrack;
        }
    }

    /**
     * Without an activity instance, the bounds are fitted to the default display and stored as the
     * map position for later use. Otherwise the running map animates to them over 1000 ms.
     */
    public static void showBounds(GeoBounds area) {
        if(area == null) {
            return;
        } else if(ActivityMap.getInstance() == null) {
            Display defaultDisplay = AppBase.getDefaultDisplay2();
            MapPosition pos = Preferences.getMapCenter();
            pos.setByBoundingBox(area, defaultDisplay.getWidth(), defaultDisplay.getHeight());
            Preferences.setMapPosition(pos);
        } else {
            ActivityMap.getInstance().animateToBounds(1000, area);
        }
    }
}
