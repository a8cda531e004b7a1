package sollerix.lib.activities;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.controls.PathWorksControl;
import sollerix.lib.controls.StateButton;
import sollerix.lib.database.DatabaseManager;
import sollerix.lib.download.DownloadDialog;
import sollerix.lib.download.DownloadStatus;
import sollerix.lib.download.DownloadType;
import sollerix.lib.download.GeoBounds;
import sollerix.lib.download.MapLoader;
import sollerix.lib.gps.GpsEventListener;
import sollerix.lib.gps.GpsListener;
import sollerix.lib.gps.GpsStatus;
import sollerix.lib.gps.NmeaParser;
import sollerix.lib.hooks.ActivityHooks;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventureItem;
import sollerix.lib.maps.data.adventures.AdventureItem2;
import sollerix.lib.maps.data.adventures.AdventureList;
import sollerix.lib.maps.data.adventures.AdventureMarker;
import sollerix.lib.maps.data.adventures.AdventurePoint2;
import sollerix.lib.maps.data.adventures.AdventureSource;
import sollerix.lib.maps.data.adventures.AdventureStep;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.maps.data.adventures.PoiArea;
import sollerix.lib.maps.data.adventures.tasks.AdventureTasks;
import sollerix.lib.maps.layers.MarkerLayer;
import sollerix.lib.maps.layers.MarkerTapSource;
import sollerix.lib.maps.layers.PoiLayer;
import sollerix.lib.maps.layers.PoiMarkerLayer;
import sollerix.lib.maps.layers.SignItem;
import sollerix.lib.maps.layers.SignLayer;
import sollerix.lib.maps.layers.SignMarkerLayer;
import sollerix.lib.maps.layers.SiteLayer;
import sollerix.lib.maps.layers.TrackLayer;
import sollerix.lib.maps.layers.TrackLayer2;
import sollerix.lib.maps.layers.TrackOverlayLayer;
import sollerix.lib.maps.providers.GestureHandler;
import sollerix.lib.maps.providers.MapBubble;
import sollerix.lib.settings.Preferences;
import sollerix.lib.signs.ActivitySign;
import sollerix.lib.signs.SelectProjectDialog;
import sollerix.lib.signs.Sign;
import sollerix.lib.signs.SignSelector;
import sollerix.lib.signs.Work;
import sollerix.lib.sites.SiteMarker;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.Tracker;
import sollerix.lib.tracking.TrackingData;
import sollerix.lib.signs.work.WorkDistanceTracker;
import sollerix.lib.utils.DialogUtils;
import sollerix.lib.utils.TimeReceiver;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import org.oscim.map.Layers;

public class ActivityMap extends FragmentActivity
        implements TrackingCallbacks.DirectionsListener, ActivityHooks.ActivityHookListener,
        DownloadDialog.DownloadListener, GpsListener, AdventureSource.AdventureEvents,
        AdventureTasks.AdventureTaskListener, GestureHandler, SelectProjectDialog.SignListener,
        SignSelector.SignSelectionListener, Tracker.TrackerListener, TimeReceiver.TimeTickListener,
        org.oscim.map.b.a, org.oscim.map.b.b_2 {
    public static ActivityMap instance;
    private RelativeLayout adventureInfoLayout;
    private ImageView adventureImage;
    private StateButton expandButton;
    private StateButton poiImageView;
    private RelativeLayout cardPanel;
    private RelativeLayout statusLayout;
    private TextView statusText;
    private boolean autoCenter;
    private boolean initialFixDone;
    private boolean resumePending;
    private TrackLayer2 trackLayer;
    private TrackOverlayLayer trackLayer2;
    private TextView infoText;
    private PathWorksControl pathControl;
    private Tracker tracker;
    private long throttleDelay;
    private long lastThrottleTime;
    private TrackLayer<org.oscim.layers.marker.c> markerLayer2;
    private PoiMarkerLayer<org.oscim.layers.marker.c> poiLayer;
    private SignMarkerLayer<org.oscim.layers.marker.c> signLayer;
    private MarkerTapSource<org.oscim.layers.marker.c> adventureItemLayer;
    private org.oscim.map.b map;

    /**
     * Loads the stored points first and returns on an empty track before the layer or the viewport
     * is touched. The connection is closed right after loading, so nothing below may use db.
     */
    private void showTrack2(long trackId) {
        Track track = new Track();
        SQLiteDatabase db = DatabaseManager.getMainWritable();
        track.loadPoints(db, trackId);
        db.close();
        if (track.getPoints().size() == 0) {
            return;
        }
        if (trackLayer2 != null) {
            trackLayer2.reload();
        }
        final org.oscim.core.a bounds = track.getBounds();
        // The viewport value is divided by 35 and raised to at least 1000, then passed on as a
        // long. For example 70000 gives 2000, while 21000 gives 600 and is raised to 1000.
        double zoomLevel = map.h().f().b(bounds.d()) / 35;
        if (zoomLevel < 1000.0) {
            zoomLevel = 1000.0;
        }
        final double finalZoomLevel = zoomLevel;
        animateToBounds((long) finalZoomLevel, enlargeBounds(bounds));
    }

    private void showAdventure3(Adventure adventure) {
        startTracking(adventure, -1);
    }

    private void updateTrackPoint(TrackPoint point) {
        if (point == null) {
            return;
        }
        markerLayer2.setTrackPoint(point);
        if (tracker != null) {
            updateTrackDisplay(tracker.getLastPoint(), tracker.getTrackingData(), false);
        }
        refreshTrackLayer();
        hideCompass();
    }

    private void sendSms(String message) {
        // "sms:" names no recipient; only the body is filled in.
        Intent smsIntent = new Intent(android.content.Intent.ACTION_VIEW);

        smsIntent.setData(Uri.parse("sms:"));
        smsIntent.putExtra("sms_body", message);
        super.startActivity(smsIntent);
    }

    /**
     * Always returns true. hasInitialFix runs only when switching on, while caches are cleared in
     * both cases.
     */
    private boolean setSimulating(boolean active) {
        resumePending = false;
        autoCenter = active;
        initialFixDone = active;
        if (active) {
            hasInitialFix();
        }
        scheduleClearCaches();
        return true;
    }

    /**
     * Zero shows as "-". Other values are split into whole 60s and a remainder, so 125 gives 2 and
     * 5. A negative value gives a negative remainder, so -125 gives -2 and -5.
     */
    private String formatAscentTime(long value) {
        String text;
        if (value == 0) {
            text = "-";
        } else {
            long minute = (((value - value % 60) / 60));
            text = String.format(super.getString(R.string.label_ascent_time), Long.toString(minute), Long.toString(value - minute * 60));
        }
        return text;
    }

    private void refreshMap(boolean full) {
        if (full) {
            map.g();
        }
        map.a(true);
    }

    /**
     * The static entry points do nothing when no instance is set.
     */
    public static void refreshActivity2() {
        if (instance == null) {
            return;
        }
        instance.stopPoiLayer();
    }

    /**
     * true collapses the panel to wrap content, hides the card panel and shows the up icon. false
     * gives it the fixed large height.
     */
    private void setInfoPanelExpanded(boolean visible) {
        LinearLayout.LayoutParams layoutParams;

        if (visible) {
            expandButton.setImageResource(R.drawable.ic_popup_btn_up);
            cardPanel.setVisibility(View.GONE);
            layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        } else {
            expandButton.setImageResource(R.drawable.ic_popup_btn_down);
            cardPanel.setVisibility(View.VISIBLE);
            int size = (int) super.getResources().getDimension(R.dimen.adventure_info_big);
            layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, size);
        }
        adventureInfoLayout.setLayoutParams(layoutParams);
    }

    /**
     * Opens a window of 100 ms plus interval and returns true. Calls inside that window return
     * false and leave it unchanged. The first call always passes, because lastThrottleTime starts
     * at 0. For example, with interval 400, calls during the next 500 ms return false.
     */
    private boolean shouldThrottle(long interval) {
        long current = Calendar.getInstance().getTimeInMillis();
        if (lastThrottleTime > 0 && throttleDelay > 0 && current - lastThrottleTime < throttleDelay) {
            return false;
        }
        lastThrottleTime = current;
        throttleDelay = 100 + interval;
        return true;
    }

    public static void refreshStatus() {
        if (instance == null) {
            return;
        }
        instance.stopPointLayer();
    }

    private final void navigateTo(long itemId) {
        notifyTrackingEvent(itemId, true, true, false);
    }

    private void setSignLayerVisible(boolean active) {
        if (map != null) {
            Layers layers = map.j();
            if (active) {
                if (layers.indexOf(adventureItemLayer) < 0) {
                    // Inserting at size() - 2 keeps the two topmost layers above this one, so at
                    // least two layers must exist. The indexOf check stops the layer being added
                    // twice, and reload runs only on that first add.
                    layers.add(layers.size() - 2, adventureItemLayer);
                    adventureItemLayer.reload();
                }
            } else {
                layers.remove(adventureItemLayer);
            }
            refreshTargetState();
        }
    }

    public static void refreshStatistics() {
        if (instance == null) {
            return;
        }
        instance.resetStatistics();
    }

    /**
     * The hide runs on the Timer's own thread after 5 s. Passing true only shows the bar; a timer
     * already scheduled still fires and hides it. Every false call starts a new Timer.
     */
    private void scheduleAutoHide(boolean cancel) {
        if (cancel) {
            showBottomBar();
        } else {
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    hideBottomBar();
                }
            }, 5000);
        }
    }

    /**
     * new Handler() binds to the calling thread's Looper, so this must be called from a thread
     * that has one. instance is read when the Runnable runs, not when it is posted.
     */
    public static void runTrackerUpdate() {
        if (instance == null) {
            return;
        }
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                instance.refreshOnUi();
            }
        });
    }

    private boolean setTrackingEnabled(boolean active) {
        if (tracker == null) {
            // Without a tracker this reports success and changes nothing.
            return true;
        }
        if (active) {
            tracker.resumeTracking();
        } else {
            tracker.pauseTracking();
        }
        updateTrackingMenu(tracker.isTracking(), tracker.isPaused());
        return true;
    }

    public static void updateTrackingUi() {
        if (instance == null) {
            return;
        }
        try {
            // Errors from the instance call are ignored so callers never see them.
            instance.stopAdventure();
        } catch (Exception e1) {
        }
    }

    private void setPoiLayerEnabled(boolean active) {
        if (poiLayer == null) {
            return;
        }
        if (active) {
            poiLayer.populate();
        } else {
            poiLayer.clearItems();
        }
    }

    public static void updateDisplay() {
        if (instance == null) {
            return;
        }
        try {
            instance.clearPoiMarkers();
        } catch (Exception e1) {
        }
    }

    private void setPathWorksVisible(boolean active) {
        // The control is reset on every call, including when it is being hidden.
        if (pathControl != null) {
            pathControl.reset();
            pathControl.setVisibility(active ? View.VISIBLE : View.GONE);
        }
    }

    private void setTrackingOnUi(final boolean active) {
        super.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    updateActionBar(active);
                } catch (Exception e1) {
                }
            }
        });
    }

    private void updateActionBar(boolean active) {
        floatingMenu.setItemEnabled(R.id.action_tracking_start_adventure, active);
        floatingMenu.refresh();
        if (!active) {
            dismissProgress();
        }
    }

    private void centerOnPosition(boolean animate) {
        if (!tryCenterOnPoint(animate, (TrackPoint) null)) {
            onCenterFailed();
        }
    }

    private void stopTimeReceiver(boolean release) {
        if (release) {
            receiverReleased = true;
        }
        // unregisterReceiver throws when the receiver is not registered. That is ignored, and the
        // flag is cleared either way.
        try {
            super.unregisterReceiver(timeReceiver);
        } catch (Exception e1) {
        }
        receiverRegistered = false;
    }

    public void downloadVisibleArea() {
        // The boundary is read from the map when the Runnable runs, 250 ms after the call, not at
        // call time.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                DownloadStatus.setActive(false);
                Intent intent = AppBase.getInstance().getDownloadIntent();
                intent.putExtra("args_boundary", new GeoBounds(ActivityMap.this.map.a(1)).toString());
                intent.putExtra("start_command", 3);
                AppBase.getInstance().startService(intent);
            }
        }, 250);
    }

    public void scheduleRefresh() {
        // No refresh is queued while an animation is running. Otherwise stopSplash runs 3 s later.
        if (animating) {
            return;
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                stopSplash();
            }
        }, (3000));
    }

    public void showPointDialog() {
        TrackPointHolder crossPoint = createTrackMarker((TrackPoint) null, false);
        TrackPoint point = crossPoint.getPoint();
        if (point != null) {
            WorkDistanceTracker pointInfo = new WorkDistanceTracker(point);
            TrackingCallbacks callbacks = new TrackingCallbacks();
            callbacks.setup(pointInfo, true, tracker.getLastPoint(), point);
            callbacks.show(super.getSupportFragmentManager(), "Point");
        }
    }

    /**
     * Counts timeouts only while neither tracking nor simulating; either state resets the count.
     * When the count reaches maxRetryCount, the worker thread is restarted and the limit grows.
     * Below 2 it grows by one (1 becomes 2, 0 becomes 1); from 2 up it grows by two (2, 4, 6).
     */
    @Override
    public void onTimeout() {
        if (tracker != null && tracker.isTracking()) {
            retryCount = 0;
        } else if (isSimulating) {
            retryCount = 0;
        } else {
            if (++retryCount >= maxRetryCount) {
                dismissProgress();
                startWorkerThread();
                retryCount = 0;
                if (maxRetryCount < 2) {
                    --maxRetryCount;
                }
                maxRetryCount = maxRetryCount + 2;
            }
        }
    }

    @Override
    public void showProjectSelector() {
        SelectProjectDialog dialog = new SelectProjectDialog();
        dialog.setListener((SelectProjectDialog.SignListener) this);
        dialog.show(super.getSupportFragmentManager(), "SelectProject");
    }

    @Override
    public void showMessage(int messageId, boolean error, boolean toast, boolean vibrate) {
        if (messageId != 0) {
            LayoutInflater inflater = getLayoutInflater();
            View view = DialogUtils.createTitleView(inflater, R.drawable.ic_launcher, getString(R.string.app_name));

            // The dialog is also dismissed automatically after 10 seconds
            alertDialog = new AlertDialog.Builder(this).setMessage("\n" + getString(messageId) + "\n").setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dismissMessage();
                }
            }).setCustomTitle(view).show();
            // The Handler is bound to the calling thread, and the dismissal is then moved onto the
            // UI thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ActivityMap.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissMessage();
                        }
                    });
                }
            }, 10000);
        }
        // Runs even when messageId is 0 and no dialog is shown.
        notifyTrackingEvent(0, error, toast, vibrate);
    }

    @Override
    public void onDownloadChosen(DownloadType type) {
        final DownloadType currentType = type;
        final File inputFile = new File(currentType.path);

        // The progress indicator is hidden for every download type. Only an existing adventures
        // file is loaded after that.
        Shared.hideProgress(this);
        if (inputFile.exists() && type.kind == DownloadType.Type.Adventures) {
            MapLoader.MapLoadResult result = MapLoader.load(inputFile);
            if (result != null) {
                AppBase.reloadAdventures(AppBase.getInstance().getAdventureSource(), true);
                onAdventureUpdated(result.getAdventureList().getAdventure());
                final GeoBounds extent = result.getBounds();
                if (extent != null) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Set before the animation starts. The move waits 1 s after
                                    // the adventure list is reloaded.
                                    centeredOnFix = true;
                                    map.k().a(1000, extent);
                                }

                            });
                        }
                    }, (1000));
                }
            }
        }
    }

    @Override
    public void onGpsFix(NmeaParser.GpsFix fix) {
        gpsStatus.setStatusNmea(fix);
    }

    @Override
    public void onGpsFix(GpsEventListener listener, TrackPoint point) {
    }

    @Override
    public void onGpsNmea(GpsEventListener listener, String line) {
    }

    @Override
    public void onGpsStatusChanged(GpsEventListener listener, String provider, int status, Bundle extras) {
    }

    @Override
    public void onGpsStatus(GpsStatus status) {
        gpsStatus.setStatusSatellites(status);
    }

    @Override
    public void onAdventureUpdated(Adventure adventure) {
        addAdventureItem(adventure);
        if (lastCheckTime == adventure.getId()) {
            onAdventureChanged(adventure);
        }
        refreshTargetState();
    }

    @Override
    public void onAdventureSet(Adventure adventure, Tracker.DirectionEnum director) {
        // Both arguments are ignored; the adventure shown is the tracker's, so tracker must be
        // non-null.
        Tracker tracker = this.tracker;
        Adventure tracker_adventure = tracker.getAdventure();
        showAdventure(tracker_adventure, false);
    }

    public void showPoi(Poi poi) {
        showPoiAt(poi, 1000, true);
    }

    public void showPoiAt(Poi poi, int zoomDistance, boolean animate) {
        if (map == null || poi == null) {
            return;
        }
        // tracker must be non-null whenever adventureId is nonzero.
        if (adventureId != 0 && tracker.isTracking() == false) {
            resetSelection();
        }
        if (poi.getArea().isDefined()) {
            PoiArea area = poi.getArea();
            adventureLayer2.select(area);
            animateToBounds(1000, area.getBounds());
        } else {
            double lat = poi.getLatitude();
            double lon = poi.getLongitude();
            // A latitude or longitude of exactly 0 is taken as unset, and the view does not move.
            if (lat == 0 || lon == 0) {
                return;
            }
            if (poi.getLabel() != null && poi.getLabel().length() > 0 && animate && markerLayer != null) {
                markerLayer.addPoi(poi);
            }
            org.oscim.core.e viewport = map.h();
            // Uses the smaller of the current extent distance and zoomDistance, and never less
            // than 500. With zoomDistance 1000, 3000 gives 1000 and 200 gives 500.
            double currentDistance = viewport.f().b(poi.getExtent());
            double distance = currentDistance > zoomDistance ? zoomDistance : currentDistance;
            if (distance < 500) {
                distance = 500;
            }
            // The zoom is only ever raised to the POI's level, never lowered.
            if (viewport.d() < poi.getZoomLevel()) {
                viewport.a(poi.getZoomLevel());
            }
            viewport.a(lat, lon);
            animateToViewport((long) distance, viewport);
        }
    }

    @Override
    public void onAdventureItemSelected(AdventureSource.AdventureItem adventureItem) {
        MapBubble.hide();
        areaLayer.setLocation(adventureItem.location);
        selectAdventureItem(adventureItem);
    }

    @Override
    public void onAdventureLoaded(final AdventureSource.AdventureItem adventureItem, AdventureStep step) {
        areaLayer.setLocation(adventureItem.location);
        showAdventureDetails(adventureItem, step);
        if (adventureItem == null) {
            return;
        }
        super.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showAdventureRoute(currentAdventure, adventureItem.routeStart, adventureItem.routeEnd);
            }
        });
    }

    @Override
    public void onSignSelected(Work sign) {
        selectSign(sign);
    }

    @Override
    public void onTrackChanged(Track track) {
        SQLiteDatabase db = DatabaseManager.getMainWritable();
        // The passed track is replaced by the stored row and its points. If no row has that id,
        // nothing is added to the layer.
        String query = "select * from " + "tracks" + " where " + "_id" + " = " + track.getId();
        Cursor cursor = db.rawQuery(query, null);

        if (cursor.moveToFirst()) {
            track = new Track(cursor);
            track.loadPoints(db);
            trackLayer2.addTrack(track);
        }
        cursor.close();
        db.close();
    }

    @SuppressLint("NewApi")
    @Override
    public void onPointAdded(TrackPoint point) {
        // stopLockTask exists only above KITKAT_WATCH. Its failures are ignored, so the UI reset
        // below always runs.
        if (Preferences.getInstance().isGpsScreenPin() && android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.KITKAT_WATCH) {
            try {
                super.stopLockTask();
            } catch (Exception e) {
            }
        }
        updateLocation(point);
        directionPanel.setVisibility((View.INVISIBLE));
        adventureButton.setVisibility((View.GONE));
        nextButton.setVisibility((View.GONE));
        poiImageView.setVisibility((View.GONE));
        trackButton.setEnabled(true);
        trackButton.setVisibility(View.VISIBLE);
        // Clears the adventure state and auto-centering so the next fix starts from a plain map
        // view.
        adventureStarted = false;
        clearTrackState();
        autoCenter = false;
        initialFixDone = false;
        Shared.updateScreenLock(this, true);
        scheduleAutoHide(false);
        scheduleClearCaches();
    }

    public void startSign(TrackPoint gpsPoint, Sign sign) {
        // Nothing starts without a GPS point. adventureId stays 0 when there is no tracker or no
        // adventure.
        if (gpsPoint == null) {
            return;
        }
        boolean isTracking = false;
        long adventureId = 0;
        if (tracker != null) {
            if (tracker.getAdventure() != null) {
                adventureId = tracker.getAdventure()
                        .getId();
            }
            isTracking = tracker.isTracking();
        }
        // Set before the sign screen starts.
        isInBackground = true;
        Intent intent = new Intent(this, ActivitySign.class);
        intent.putExtra("args_tracking", isTracking);
        intent.putExtra("args_adventure_id", adventureId);
        intent.putExtra("args_sign_id", 0);
        intent.putExtra("args_sign_point_gps", gpsPoint);
        intent.putExtra("args_sign_point_cross", getCrossPoint());
        super.startActivity(intent);
    }

    @Override
    public void onPointUpdated(TrackPoint point, TrackingData data) {
        if (point == null) {
            return;
        }
        try {
            String provider = point.getProvider();
            // Fixes with no provider or from the network provider skip the download prompt and the
            // location update. Status rows and statistics are still updated for them.
            if (provider != null && provider.equals(LocationManager.NETWORK_PROVIDER) == false) {
                checkDownloadPrompt(point);
                // Auto-centering switches on only for the first non-network fix, before
                // showDistance is set.
                if (showDistance == false && Preferences.getInstance().isCenterLocation()) {
                    setSimulating(true);
                }
                updateLocation(point);
                showDistance = true;
            }
            updateStatusRows();
            gpsStatus.setStatus(point);
            // While tracking, the speed comes from the tracking data; otherwise it comes from the
            // point itself.
            statisticsStatus.update(point, tracker.isTracking() ? data.getSpeed() : point.getSpeed());
        } catch (Exception ex) {
            AppBase.getInstance()
                    .getLogger()
                    .logError(ex, ActivityMap.class);
        }
    }

    private static class AdventureEntry {
        AdventureList adventure;
        ArrayList<AdventureItem2> items;

        AdventureEntry(AdventureList ad, ArrayList<AdventureItem2> items2) {
            adventure = ad;
            items = items2;
        }
    }

    private class TrackPointHolder {
        private TrackPoint point;
        private boolean flag;

        public TrackPointHolder(TrackPoint gpsPoint, boolean flag2) {
            point = gpsPoint;
            flag = flag2;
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

        public int iconRes;
        public int labelRes;

        public DirectionIcon() {
            iconRes = R.drawable.ic_navigation_arrow_0;
            labelRes = R.string.label_direction_string_315;
        }
    }

    private class AdventureMarkerListener implements MarkerLayer.MarkerTapListener<AdventureMarker> {
        @Override
        public boolean onAdventureTap(int index, AdventureMarker area) {
            // Taps are handled only while tracking or simulating. Returning false leaves the tap
            // unhandled here.
            if (tracker.isTracking() || isSimulating) {
                showAdventureStatus(area.getAdventureId(), area.getItemId());
                return true;
            } else {
                return false;
            }
        }

        @Override
        public boolean onAreaTap(int index, AdventurePoint2 area) {
            return false;
        }

        @Override
        public boolean onAdventureLongTap(int index, AdventureMarker adventure) {
            return false;
        }

        @Override
        public boolean onAreaLongTap(int index, AdventurePoint2 area) {
            return false;
        }
    }

    private class SiteMarkerListener implements SiteLayer.SiteListener<SiteMarker> {
        @Override
        public boolean onTap(int index, SiteMarker marker) {
            return false;
        }

        @Override
        public boolean onLongTap(int index, SiteMarker marker) {
            return false;
        }
    }

    private class AdventureItemListener implements MarkerTapSource.PoiTapListener {
        public boolean onAdventureItemClick(int index, AdventureItem2 adventureItem2) {
            selectAdventureById(adventureItem2.getAdventureId());
            return true;
        }

        /**
         * Short taps are never handled; only a long tap selects the item's adventure.
         */
        @Override
        public boolean onTap(int index, Object item) {
            return ignoreAdventure(index, (AdventureItem2) item);
        }

        public boolean ignoreAdventure(int index, AdventureItem2 adventureItem2) {
            return false;
        }

        @Override
        public boolean onLongTap(int index, Object item) {
            return onAdventureItemClick(index, (AdventureItem2) item);
        }
    }

    private class AdventureOverlayListener2 implements PoiMarkerLayer.PoiListener<AdventurePoint2> {
        @Override
        public boolean onTap(int index, AdventurePoint2 item) {
            return false;
        }

        @Override
        public boolean onLongTap(int index, AdventurePoint2 item) {
            return false;
        }
    }

    private class AdventureRouteListener implements TrackLayer.TrackListener<AdventurePoint2> {
        @Override
        public boolean onTap(int index, AdventureItem item) {
            showTargetMenu();
            return false;
        }

        @Override
        public boolean onLongTap(int index, AdventureItem item) {
            return false;
        }
    }

    private class AdventureOverlayListener implements PoiLayer.PoiListener<AdventurePoint2> {
        @Override
        public boolean onTap(int index, AdventurePoint2 item) {
            return false;
        }

        @Override
        public boolean onLongTap(int index, AdventurePoint2 item) {
            return false;
        }
    }

    private class LayerItemListener implements SignLayer.SignListener<SignItem> {
        @Override
        public boolean onItemTap(int index, SignItem item) {
            onSignSelected(item.getSign());
            return true;
        }

        @Override
        public boolean onWaypointLongTap(int index, SignItem item) {
            return false;
        }
    }

    private enum InfoPanel {Compass, Coordinates, Statistics}

    private enum MapMode {None, Track, AdventureSimulation, AdventureTrack}

}
