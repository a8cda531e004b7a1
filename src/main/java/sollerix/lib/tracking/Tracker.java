/*
 * Connects an activity to a bound TrackingService, turns each location the service reports into
 * map updates, and while an adventure is loaded, into route guidance for the listener. Points
 * arrive through onPoint and processLocation, are filtered by accuracy, matched to the route in
 * updateDirections, then shown on the compass and live track layers. Stopping a recording reads
 * the stored points from the user database in LoadTrackTask and opens an edit dialog, and a save
 * from that dialog comes back through onTrackSaved into SaveTrackTask. The static instance and the
 * static radii are shared, so static helpers and other classes see the most recently constructed
 * tracker and its scaling. The service arrives only after binding completes, and until then every
 * service-dependent call does nothing or reports not tracking.
 */
package sollerix.lib.tracking;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.activities.ProgressDialogFragment;
import sollerix.lib.activities.TrackEditDialog;
import sollerix.lib.database.DatabaseManager;
import sollerix.lib.db.base.DatabaseHelper;
import sollerix.lib.gps.GpsManager;
import sollerix.lib.gps.GpsStatus;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventureInfo;
import sollerix.lib.maps.data.adventures.AdventurePoint;
import sollerix.lib.maps.data.adventures.AdventureStep;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.maps.layers.CompassLayer;
import sollerix.lib.maps.layers.LiveTrackLayer;
import sollerix.lib.settings.Preferences;
import sollerix.lib.signs.Sign;
import sollerix.lib.signs.TrackPointData;
import sollerix.lib.signs.work.WorkDistanceTracker;
import sollerix.lib.utils.ConfirmDialog;
import sollerix.lib.utils.DateTime;
import sollerix.lib.utils.DialogUtils;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import org.oscim.android.canvas.AndroidGraphics;

public class Tracker implements TrackEditDialog.TrackEditListener, TrackingService.TrackingListener,
        ServiceConnection {
    /**
     * Counters for the accuracy-mode switch in updateSpeedMode: consecutive readings above the
     * PDOP limit, and readings within it since accuracy was lost.
     */
    private static int goodCount;
    private static int badCount;
    /**
     * The PDOP threshold in use is one of two preference values: the routing one after
     * startAdventure and the tracking one after startFreeTracking.
     */
    private static double pdopLimitTracking;
    private static double pdopLimitRouting;
    private static double pdopLimit;
    /**
     * The most recently constructed tracker; every static method reaches tracker state only
     * through it and does nothing or returns a default while it is null.
     */
    private static Tracker instance;
    /**
     * Radii in metres shared by every class that reads them; these start values match a scale of 1
     * in loadTrackingConfig, which overwrites all of them.
     */
    public static int startSearchRadius = 50;
    public static int finishRadius = 10;
    public static int routeRadius = 10;
    public static int outOfRouteRadius = 20;
    public static int offRouteRadius = 10;
    public static int waypointRadius = 50;
    public static int poiRadius = 25;
    public static int turnRadius = 50;
    public static int arrivalRadius = 10;
    public static int minStepDistance = 3;
    /**
     * Passed to Track.computeStats before the edit dialog opens; loadTrackingConfig sets it from
     * the profile's speed factor or the adventure's tolerance.
     */
    public static float trackTolerance = 10.0F;
    /**
     * The states getStatus describes.
     */
    public static final int STATUS_INITIALIZING = 0;
    /**
     * The only status getStatus treats specially; any other value gives the go-to-start message.
     */
    public static final int STATUS_TRACKING_OUT = 1;
    /**
     * While tracking, processLocation accepts only GPS points and only while this is true;
     * updateSpeedMode and resetAccuracyMode are the only writers.
     */
    private static boolean accurate = true;
    /**
     * Set once a point lies within the route radius; it enables routeDistance accumulation and
     * decides whether leaving the route opens a dialog.
     */
    private boolean onRoute;
    /**
     * Makes the adventure's message appear once per recording; stopRecording clears it.
     */
    private boolean messageShown;
    /**
     * The loaded route in both directions; adventure always refers to one of them, and
     * reverseDirection swaps between them.
     */
    private Adventure adventureNormal;
    private Adventure adventureReversed;
    private Adventure adventure;
    private boolean paused;
    private ActivityProfile activityProfile;
    private boolean gpsDialogShown;
    /**
     * Stays true from the first out-of-route decision until dismissOutOfRouteDialog, so at most
     * one out-of-route dialog is open at a time.
     */
    private boolean outOfRoute;
    private AlertDialog outOfRouteDialog;
    private int pointerIconStopped;
    private int pointerIconTracking;
    private Bitmap pointerBitmap;
    private Track track;
    private TrackPoint lastPoint;
    /**
     * The previous route-matched point, used to add up routeDistance and to test for arrival near
     * the route's end.
     */
    private TrackPoint lastRoutePoint;
    /**
     * Index of the route segment the user is on; -1 makes updateDirections search for the nearest
     * one again.
     */
    private int segmentIndex;
    private int stepIndex;
    private boolean snapToRoute;
    private boolean viewSuspended;
    private TrackingService service = null;
    /**
     * Metres still to the route's end at the last on-route point; a rise in this value is how
     * moving the wrong way is detected.
     */
    private long remainingDistance = 0L;
    /**
     * Metres moved away from the end since the last forward progress; enough of it reverses the
     * route.
     */
    private long waitDistance = 0L;
    /**
     * Metres travelled along matched route points, added only while onRoute is true.
     */
    private long routeDistance = 0L;
    private DirectionEnum direction = DirectionEnum.Normal;
    private TrackingData trackingData = new TrackingData();
    private boolean signsEnabled;
    private TrackPointData signDisplay;
    /**
     * Creation time in milliseconds, returned by getId as this listener's identity.
     */
    private long id;
    private FragmentActivity activity;
    private TrackerListener listener;
    private CompassLayer compassLayer;
    private LiveTrackLayer trackLayer;

    public Tracker(FragmentActivity activity, CompassLayer compassLayer, LiveTrackLayer trackLayer) {
        // Assigned before loadPdopLimits so that call sets pdopLimit through the instance; with no
        // adventure yet it picks the tracking limit.
        instance = this;
        loadPdopLimits();
        Track.release();
        // Sign values are collected only for the simple sign type; otherwise signDisplay stays
        // null and updateSign and applySign do nothing.
        if (Shared.AppConfig.isSupportsSigns() && Shared.AppConfig.getSignType() == Sign.Type.Simple) {
            signsEnabled = true;
            signDisplay = new TrackPointData();
        }
        id = new DateTime().getMillis();
        this.activity = activity;
        // Only an activity that implements TrackerListener receives callbacks; otherwise every
        // listener call in this class is skipped.
        if (activity instanceof TrackerListener) {
            listener = (TrackerListener) activity;
        }
        this.compassLayer = compassLayer;
        this.trackLayer = trackLayer;
        // Must follow the assignments above, because the pointer bitmap is decoded from the
        // activity's resources and handed to the compass layer.
        initPointer();
        // With no adventure this creates the activity profile from preferences and scales the
        // shared radii by its weight.
        loadTrackingConfig();
        // The service is delivered later in onServiceConnected; until then isTracking returns
        // false and locations are not processed past the sharing step.
        activity.bindService(new Intent(activity, TrackingService.class), this, 1);
    }

    // Sends directions towards the start of the adventure before the route is reached.
    private void showInitialDirections() {
        if (adventure != null && lastPoint != null && isTracking()) {
            // Called after an adventure is set, so the radii are rescaled from the adventure's
            // profile instead of the activity profile.
            loadTrackingConfig();
            AdventurePoint start = adventure.getStartPoint();
            if (start != null && listener != null) {
                TrackPoint target = toTrackPoint(start);
                TrackPoint nearestPoint = null;
                // The straight-line distance to the start, sent as the remaining distance while
                // the route itself has not been reached.
                float distance = lastPoint.distanceTo(target);
                target.setDistance(distance);
                TrackingDirections.TrackingTypeEnum type = TrackingDirections.TrackingTypeEnum.Initializing;
                AdventureInfo hint = null;
                Poi poi = null;
                // A snapshot means the position already matches a route segment, so guidance
                // switches from heading to the start to following the route.
                TrackSnapshot snapshot = adventure.getSnapshot(segmentIndex, lastPoint);
                if (snapshot != null) {
                    nearestPoint = snapshot.getNearestPoint();
                    type = TrackingDirections.TrackingTypeEnum.Tracking;
                    int index = snapshot.getSegmentIndex();
                    // A match that jumps back to the first segment after later progress sends no
                    // directions at all.
                    if (segmentIndex > 0 && index == 0) {
                        return;
                    }
                    segmentIndex = index;
                    target.setBearing(lastPoint.bearingTo(snapshot.getEndPoint()));
                    hint = snapshot.getHint();
                    poi = snapshot.getPoi();
                } else {
                    // No segment matched: the target keeps the bearing from the current position
                    // straight to the start.
                    target.setBearing(lastPoint.bearingTo(target));
                }
                // A point count of -1 and zero timing values mark this as guidance issued before
                // route matching.
                listener.onDirections(new TrackingDirections(type, -1L, false, target, nearestPoint, 0L, 0.0F, null,
                        0L, 0.0F, (long) distance, 0L, adventure.getRouteLength(), null, null, hint, poi));
            }
        }
    }

    // Reloads the track that the service is still recording.
    private void restoreTrack() {
        // Runs only when the service is still recording, such as after the activity was recreated;
        // any exception from the service leaves restored null and nothing changes.
        Track restored = null;
        try {
            if (!service.isTracking()) {
                return;
            }
            service.syncTrack();
            lastPoint = service.getLastPoint();
            restored = service.getTrack();
        } catch (Exception e1) {}
        if (restored != null) {
            track = restored;
            SQLiteDatabase database = DatabaseManager.getUserReadable();
            // All stored points from the user database are read in insertion order and loaded with
            // track id 0, then replayed into the live track layer.
            Cursor cursor = database.rawQuery("select * from trackpoints order by _id", null);
            track.getPoints().loadFromCursor(cursor, 0L);
            cursor.close();
            if (trackLayer != null) {
                for (TrackPoint point : track.getPoints()) {
                    trackLayer.addPoint(point);
                }
            }
            database.close();
            // The service is recording at this point, so the pointer is rebuilt with the tracking
            // icon before the compass layer is updated.
            createPointerBitmap();
            if (compassLayer != null) {
                compassLayer.setLocation(lastPoint, getPointerDrawable(), isServiceRunning());
            }
            if (listener != null) {
                listener.onTrackingDataUpdated(lastPoint, trackingData);
            }
        }
    }

    /**
     * Runs on the UI thread from SaveTrackTask.onPostExecute; the identifiers sent are 0 when
     * there is no adventure or no track.
     */
    private void onSaveFinished() {
        if (trackLayer != null) {
            trackLayer.clear();
        }
        if (listener != null) {
            listener.onTrackChanged(track);
        }
        TrackingEvents.notifyTimeUpdated(adventure == null ? 0L : adventure.getId(), track != null ? track.getId() : 0L);
    }

    private void clearTrackPoints() {
        SQLiteDatabase database = DatabaseManager.getUserWritable();
        deleteTrackPoints(database);
        database.close();
    }

    private void attachService() {
        // Called once the binding succeeds: marks the tracking service as running, starts a
        // location session, and reloads any recording already in progress.
        if (service != null) {
            AppBase.setServiceRunning(AppBase.getInstance().getTrackingIntent(), true);
            startUpdates();
            restoreTrack();
        }
    }

    private void detachService() {
        // Only destroy calls this, and only when nothing is being recorded, so a service that is
        // still recording stays marked as running.
        if (service != null) {
            AppBase.setServiceRunning(AppBase.getInstance().getTrackingIntent(), false);
        }
    }

    private void notifyServiceState() {
        if (listener != null) {
            listener.onServiceStateChanged();
        }
    }

    /**
     * Any exception from the service counts as not running, which selects the stopped pointer icon
     * and stops pointer rotation.
     */
    private boolean isServiceRunning() {
        boolean running = false;
        if (service != null) {
            try {
                running = service.isTracking();
            } catch (Exception e1) {}
        }
        return running;
    }

    // Builds the pointer bitmap tinted with the configured pointer color.
    private void createPointerBitmap() {
        // The recording state picks the icon, and the decoded resource is copied as a mutable
        // ARGB_8888 bitmap because a Canvas can only draw into a mutable bitmap.
        Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(),
                isServiceRunning() ? pointerIconTracking : pointerIconStopped).copy(Bitmap.Config.ARGB_8888, true);
        Paint paint = new Paint();
        // The lighting filter multiplies each colour channel by the pointer colour from
        // preferences, and drawing the bitmap onto itself applies the tint in place.
        paint.setColorFilter(new LightingColorFilter(Preferences.getInstance().getGpsPointerColor(), 1));
        new Canvas(bitmap).drawBitmap(bitmap, 0.0F, 0.0F, paint);
        pointerBitmap = bitmap;
    }

    private org.oscim.backend.canvas.a getPointerDrawable() {
        return createPointerDrawable(lastPoint);
    }

    private void showOutOfRouteDialog() {
        // Clears waitDistance on every call; a new dialog opens only when none is shown, because
        // outOfRoute stays true until dismissOutOfRouteDialog clears it.
        waitDistance = 0L;
        if (activity != null && !outOfRoute) {
            outOfRoute = true;
            View view = DialogUtils.createTitleView(activity.getLayoutInflater(), R.drawable.ic_launcher,
                    activity.getString(R.string.app_name));
            outOfRouteDialog = new AlertDialog.Builder(activity)
                    .setMessage("\n" + activity.getString(R.string.msg_out_of_route) + "\n")
                    .setPositiveButton(R.string.label_continue, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Tracker.this.onContinueClicked();
                }
            }).setNegativeButton(R.string.label_stop, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Tracker.this.onStopClicked();
                }
            }).setCustomTitle(view).show();
            if (listener != null) {
                // Message id 0 is passed with alert, vibrate and keep-screen-on all requested.
                listener.showMessage(0, true, true, true);
            }
        }
    }

    private void dismissOutOfRouteDialog() {
        // The "adventure continues" message appears only after more than 10 m along the route
        // while still marked on route.
        if (outOfRoute) {
            boolean wasOnRoute = onRoute;
            if (routeDistance > 10L & wasOnRoute && listener != null) {
                listener.showMessage(R.string.msg_adventure_continues, false, false, false);
            }
            outOfRoute = false;
        }
        if (outOfRouteDialog != null) {
            outOfRouteDialog.dismiss();
            outOfRouteDialog = null;
        }
    }

    private void onContinueClicked() {
        // Only closes the dialog; outOfRoute stays true, so no further dialog opens until the user
        // returns within range and dismissOutOfRouteDialog runs.
        outOfRouteDialog.dismiss();
    }

    private void onStopClicked() {
        // Stops as not finished, so no track-removed event is sent for the adventure.
        stopRecording(false);
    }

    public static TrackPoint toTrackPoint(AdventurePoint adventurePoint) {
        // Only latitude and longitude are copied; the provider is not GPS, and every other field
        // keeps its Location default.
        Location location = new Location("fake");
        location.setLatitude(adventurePoint.getLatitude());
        location.setLongitude(adventurePoint.getLongitude());
        return new TrackPoint(location);
    }

    public static void loadPdopLimits() {
        // Rereads both limits and restores accurate mode; pdopLimit changes here only when a
        // tracker exists, picking the routing limit if an adventure is loaded.
        Preferences preferences = Preferences.getInstance();
        pdopLimitTracking = preferences.getGpsPdopLimitTracking();
        pdopLimitRouting = preferences.getGpsPdopLimitRouting();
        resetAccuracyMode();
        if (instance != null) {
            pdopLimit = instance.hasAdventure() ? pdopLimitRouting : pdopLimitTracking;
        }
    }

    // Switches the accuracy mode after more than five readings in a row beyond or within the limit.
    private void updateSpeedMode(double pdop) {
        // Bad readings count only while accurate and recording, and any reading within the limit
        // clears badCount, so six bad readings in a row switch to inaccurate mode. While
        // inaccurate, bad readings leave goodCount untouched, so the six good readings needed to
        // switch back need not be consecutive.
        if (pdop > pdopLimit) {
            if (accurate && isTracking()) {
                goodCount = 0;
                badCount++;
                if (badCount > 5) {
                    accurate = false;
                    if (listener != null) {
                        listener.onAccuracyModeChanged(accurate);
                    }
                }
            }
        } else {
            badCount = 0;
            if (!accurate) {
                goodCount++;
                if (goodCount > 5) {
                    accurate = true;
                    if (listener != null) {
                        listener.onAccuracyModeChanged(accurate);
                    }
                }
            }
        }
    }

    public static void updateSign(int key, int value) {
        // Static entry point; does nothing when there is no tracker or signs are disabled.
        TrackPointData display = getSignDisplay();
        if (display != null) {
            display.setValue(key, value);
        }
    }

    private void deleteTrackPoints(SQLiteDatabase database) {
        // Empties the user database's trackpoints table; SaveTrackTask also calls this from its
        // background thread.
        database.execSQL("delete from trackpoints");
    }

    public static void refreshPointer() {
        if (instance != null) {
            // Exceptions while rebuilding the pointer are swallowed, so a failed refresh leaves
            // the previous pointer in place.
            try {
                instance.initPointer();
            } catch (Exception e1) {}
        }
    }

    private void showTrackDialog(Track track, boolean showAdventure) {
        // Stored even when too short, so getTrack returns it afterwards.
        this.track = track;
        // A track with fewer than two points cannot be edited: the live line is cleared, the user
        // is told, and the extra database is maintained instead.
        if (this.track.getPoints().size() < 2) {
            if (trackLayer != null) {
                trackLayer.clear();
            }
            DatabaseManager.closeExtra();
            View view = DialogUtils.createTitleView(activity.getLayoutInflater(), R.drawable.ic_launcher,
                    activity.getString(R.string.app_name));
            new AlertDialog.Builder(activity).setCustomTitle(view).setMessage(R.string.alert_no_track_points)
                    .setPositiveButton(android.R.string.ok, null).show();
            DatabaseHelper helper = DatabaseManager.getExtraDb();
            if (helper != null) {
                helper.maintain();
            }
        } else {
            // Statistics are computed with the current tolerance before the dialog opens; this
            // tracker receives the dialog's save, delete and cancel callbacks.
            this.track.computeStats(trackTolerance);
            TrackEditDialog dialog = new TrackEditDialog();
            dialog.setTrackState(track, true, showAdventure);
            dialog.setListener(this);
            dialog.show(activity.getSupportFragmentManager(), "Track");
        }
    }

    private void processLocation(TrackPoint newPoint) {
        // A point equal to the previous location is dropped before anything else, including
        // sharing and POI scanning.
        if (newPoint != null && (lastPoint == null || !lastPoint.isSameLocation(newPoint))) {
            // Sharing and POI scanning see every new location, whatever its provider or accuracy.
            LocationSharer.submit(newPoint);
            PoiScanner.scan(newPoint);
            boolean tracking = isTracking();
            // When not recording, any provider passes; while recording, only GPS points in
            // accurate mode pass. Nothing past here runs until the service is bound.
            if ((!tracking || newPoint.getProvider().equals(LocationManager.GPS_PROVIDER) && accurate) && service != null) {
                if (lastPoint != null && lastPoint.getProvider().equals(LocationManager.GPS_PROVIDER)) {
                    if (newPoint.isSameLocation(lastPoint)) {
                        return;
                    }
                } else if (listener != null) {
                    listener.onLocationReceived(newPoint);
                }
                // Must run before lastPoint is replaced, because updateDirections derives bearings
                // from the previous point. It returns the point to draw, which may be snapped to
                // the route, or null when guidance stopped, reversed or is waiting.
                TrackPoint displayPoint = updateDirections(newPoint);
                if (tracking && !paused) {
                    // Statistics use the raw point even when a snapped route point is displayed,
                    // and the point's speed is replaced by the smoothed speed from trackingData.
                    trackingData.update(newPoint);
                    newPoint.setSpeed(trackingData.getSpeed());
                    applySign(newPoint);
                    WorkDistanceTracker.accumulateDistance(newPoint);
                }
                lastPoint = newPoint;
                // With no display point the compass still shows the raw location, but no line
                // point is added and the listener is not updated.
                if (displayPoint == null) {
                    if (compassLayer != null && !viewSuspended) {
                        compassLayer.setLocation(newPoint, createPointerDrawable(newPoint), isServiceRunning());
                    }
                } else {
                    if (compassLayer != null && !viewSuspended) {
                        compassLayer.setLocation(displayPoint, createPointerDrawable(displayPoint), isServiceRunning());
                    }
                    if (!paused) {
                        // After the finishing stop inside updateDirections the service no longer
                        // records, so that last point is not added to the line.
                        if (isServiceRunning() && trackLayer != null) {
                            trackLayer.addPoint(displayPoint);
                        }
                        if (listener != null && !viewSuspended) {
                            listener.onPointUpdated(lastPoint, trackingData);
                        }
                    }
                }
            }
        }
    }

    private void refreshTrackingState(boolean started) {
        // A new recording reloads the radii and the stay-on-road preference, then clears the drawn
        // line and the stored points left from an earlier recording.
        if (started) {
            loadTrackingConfig();
            snapToRoute = Preferences.getInstance().isGpsStayOnRoad();
            if (trackLayer != null) {
                trackLayer.clear();
            }
            clearTrackPoints();
        }
        // Runs for both start and stop, because the pointer icon depends on whether the service is
        // recording.
        createPointerBitmap();
        compassLayer.setBitmap(getPointerDrawable());
        if (listener != null) {
            if (started) {
                listener.onTrackingDataUpdated(lastPoint, trackingData);
            } else {
                listener.onPointAdded(lastPoint);
            }
        }
    }

    private void saveTrack(Track track, boolean updateMap) {
        this.track = track;
        new ProgressDialogFragment();
        ProgressDialogFragment dialog = new ProgressDialogFragment();
        dialog.setTitle(activity.getString(R.string.progress_track_title));
        dialog.show(activity.getFragmentManager(), "TrackSaving");
        dialog.setMessage(activity.getString(R.string.progress_init_database), 0);
        // The save runs on a background thread; the progress dialog is dismissed and
        // onSaveFinished runs when it completes.
        new SaveTrackTask(activity, this, dialog, updateMap).execute(new Track[]{track});
    }

    private void applySign(TrackPoint point) {
        TrackPointData display = getSignDisplay();
        if (display != null) {
            // Sign values are applied with the distance from the previous point, or 0 for the
            // first point.
            display.applyTo(point, lastPoint != null ? point.distanceTo(lastPoint) : 0.0F);
        }
    }

    private void resetState(boolean clearAdventure) {
        // -1 for the segment and step forces a fresh nearest-segment search on the next point.
        segmentIndex = -1;
        stepIndex = -1;
        routeDistance = 0L;
        remainingDistance = 0L;
        waitDistance = 0L;
        onRoute = false;
        paused = false;
        if (signDisplay != null) {
            signDisplay.init();
        }
        // stopRecording passes false so the adventure stays available after the stop; new starts
        // and reversal pass true.
        if (clearAdventure) {
            adventure = null;
        }
    }

    public static boolean hasActiveTracker() {
        // False when no tracker exists or its service is unbound.
        return instance == null ? false : instance.isTracking();
    }

    // Matches the point against the adventure route and sends the resulting directions.
    private TrackPoint updateDirections(TrackPoint point) {
        // If any condition fails, the input point is returned unchanged, which is how free
        // tracking and the time before binding pass straight through.
        if (isTracking() && adventure != null && adventure.getStartPoint() != null && listener != null && point != null) {
            TrackingDirections.TrackingTypeEnum type = TrackingDirections.TrackingTypeEnum.Initializing;
            boolean changed = false;
            if (segmentIndex < 0) {
                // Before the route is reached the nearest start segment is searched at any
                // distance; once on route only within the route radius.
                int searchRadius = onRoute ? Tracker.routeRadius : Integer.MAX_VALUE;
                segmentIndex = adventure.findNearest(point, searchRadius, Adventure.NearType.Start);
                // Fallback when no segment is found: a position strictly within the route radius
                // of the start point counts as segment 0. An exception or a NaN distance leaves 0,
                // which does not match.
                if (segmentIndex < 0) {
                    float startDistance = 0.0F;
                    try {
                        startDistance = adventure.getStartPoint().getLocation().distanceTo(point);
                    } catch (Exception e1) {}
                    if (Double.isNaN(startDistance)) {
                        startDistance = 0.0F;
                    }
                    if (startDistance > 0.0F && startDistance < Tracker.routeRadius) {
                        segmentIndex = 0;
                        changed = true;
                    }
                }
            }
            AdventureStep firstStep = null;
            AdventureStep secondStep = null;
            TrackPoint nearestPoint = null;
            TrackSnapshot snapshot = adventure.getSnapshot(segmentIndex, point);
            long timestamp = 0L;
            float speed = 0.0F;
            AdventureInfo hint = null;
            Poi poi = null;
            int radius = Tracker.routeRadius;
            TrackPoint displayPoint;
            TrackPoint routePoint;
            long pointCount;
            long distance;
            float bearing;
            double offset = 0;
            if (snapshot != null) {
                // The offset from the route is the distance from the fix to the point matched on it.
                offset = point.distanceTo(snapshot.getCurrentPoint());
                // The radius is widened by the point's reported accuracy, e.g. a route radius of
                // 10 with an accuracy of 6.4 gives 16.
                radius = adjustRadius(radius, point);
                // The adventure's message is shown once, the first time the position lies within
                // the widened radius, and that also marks the user on route.
                if (!messageShown && offset <= radius) {
                    if (listener != null) {
                        listener.showText(adventure.getMessage());
                        onRoute = true;
                        waitDistance = 0L;
                    }
                    messageShown = true;
                }
                type = TrackingDirections.TrackingTypeEnum.Tracking;
                int newStepIndex = -1;
                if (snapshot.getFirstSegment() != null) {
                    newStepIndex = snapshot.getFirstSegment().getIndex();
                }
                // A change of step, or the fallback start match above, sets the changed flag sent
                // with the directions.
                if (stepIndex != newStepIndex) {
                    changed = true;
                }
                stepIndex = newStepIndex;
                int index = snapshot.getSegmentIndex();
                // Falling back to the first segment after later progress ends the recording as
                // finished and returns null, so nothing is drawn for this point.
                if (segmentIndex > 0 && index == 0) {
                    stopRecording(true);
                    return null;
                }
                segmentIndex = index;
                firstStep = snapshot.getFirstSegment();
                secondStep = snapshot.getSecondSegment();
                timestamp = snapshot.getTimestamp();
                speed = snapshot.getSpeed();
                nearestPoint = snapshot.getNearestPoint();
                bearing = (float) snapshot.getBearing();
                distance = (long) snapshot.getDistance();
                pointCount = snapshot.getPointCount();
                routePoint = snapshot.getCurrentPoint();
                // Route distance grows by the distance between consecutive matched route points,
                // not by the raw positions.
                if (onRoute && lastRoutePoint != null) {
                    routeDistance = (long) (routeDistance + lastRoutePoint.distanceTo(routePoint));
                }
                lastRoutePoint = routePoint;
                // Out of route needs a segment past the first and either an offset beyond the
                // out-of-route radius or, once already out, beyond the smaller off-route radius.
                // With scale 1 and accuracy 5 the user leaves at an offset over 25 m and stays out
                // while it is over 15 m; an offset of 12 m falls within the widened route radius
                // of 15 and goes back to normal guidance.
                if (segmentIndex > 0 && (offset > adjustRadius(outOfRouteRadius, point)
                        || outOfRoute && offset > adjustRadius(offRouteRadius, point))) {
                    // Leaving the route after having been on it opens the dialog; before the route
                    // was ever reached, the point only counts as still approaching.
                    if (onRoute) {
                        showOutOfRouteDialog();
                        type = TrackingDirections.TrackingTypeEnum.TrackingOut;
                    } else {
                        outOfRoute = true;
                        type = TrackingDirections.TrackingTypeEnum.Initializing;
                    }
                    point.setBearing(lastPoint != null ? lastPoint.bearingTo(point) : point.getBearing());
                    point.setDistance(point.distanceTo(routePoint));
                    displayPoint = point;
                } else if (snapToRoute && offset <= radius) {
                    dismissOutOfRouteDialog();
                    routePoint.setBearing(routePoint.bearingTo(snapshot.getEndPoint()));
                    routePoint.setAltitude(point.getAltitude());
                    displayPoint = routePoint;
                } else {
                    dismissOutOfRouteDialog();
                    point.setBearing(lastPoint != null ? lastPoint.bearingTo(point) : point.getBearing());
                    displayPoint = point;
                }
                // Being strictly inside the widened radius marks the user on route, even when the
                // raw position is displayed.
                if (offset < radius) {
                    onRoute = true;
                }
                hint = snapshot.getHint();
                poi = snapshot.getPoi();
            } else {
                // No snapshot: guidance points from the current position straight to the start of
                // the route.
                Location location;
                if (snapshot == null) {
                    location = adventure.getStartPoint().getLocation();
                } else {
                    location = snapshot.getCurrentPoint();
                }
                if (location == null) {
                    location = adventure.getStartPoint().getLocation();
                }
                distance = (long) point.distanceTo(location);
                bearing = point.bearingTo(location);
                point.setDistance(distance);
                point.setBearing(lastPoint != null ? lastPoint.bearingTo(point) : point.getBearing());
                displayPoint = point;
                routePoint = null;
                pointCount = 0L;
            }
            // Any point still classed as tracking closes an open out-of-route dialog and marks the
            // user on route.
            if (type == TrackingDirections.TrackingTypeEnum.Tracking) {
                dismissOutOfRouteDialog();
                onRoute = true;
            }
            if (routePoint == null) {
                routePoint = displayPoint;
            }
            AdventurePoint endPoint = adventure.getEndPoint();
            // The recording finishes when more than 100 m of route have been followed, the segment
            // is past the second, and the last matched route point is within the finish radius of
            // the end.
            if (routeDistance > 100L && segmentIndex > 1 && endPoint != null
                    && lastRoutePoint.distanceTo(endPoint.getLocation()) < finishRadius) {
                stopRecording(true);
                point = displayPoint;
            } else {
                // When out of route, distance and bearing point back to the matched route point;
                // otherwise a zero distance from the snapshot is replaced by the distance to the
                // nearest point.
                if (outOfRoute) {
                    distance = (long) displayPoint.getDistance();
                    bearing = point.bearingTo(routePoint);
                } else if (nearestPoint != null && distance == 0L) {
                    distance = (long) displayPoint.distanceTo(nearestPoint);
                }
                // Remaining distance is updated only on route, within the widened radius and past
                // the second segment.
                if (snapshot != null && offset <= radius && segmentIndex > 1) {
                    long remaining = adventure.distanceToEnd(displayPoint, segmentIndex + 1);
                    if (!outOfRoute && segmentIndex >= 0 && remainingDistance > 0L) {
                        // A negative delta means the remaining distance grew, for example from 500
                        // to 512 m, which adds 12 m to waitDistance.
                        long delta = remainingDistance - remaining;
                        if (delta < 0L) {
                            // Moving away from the end: after enough distance the route is followed in reverse.
                            waitDistance -= delta;
                            remainingDistance = remaining;
                            TrackingDirections.TrackingTypeEnum waitType = TrackingDirections.TrackingTypeEnum.Wait;
                            // Reversal needs more than 30 m moved away from the end, or more than
                            // 10 m when less than 10 m of route has been covered. Either way this
                            // point returns null, so no directions are sent and the compass shows
                            // the raw position.
                            if (waitDistance > 30L || routeDistance < 10L && waitDistance > 10L) {
                                reverseDirection();
                            }
                            return null;
                        }
                        // Forward progress clears the accumulated backward distance.
                        waitDistance = 0L;
                    }
                    remainingDistance = remaining;
                }
                waitDistance = 0L;
                // The distance ahead is measured from the displayed point, so a snapped position
                // gives guidance along the route itself.
                listener.onDirections(new TrackingDirections(type, pointCount, changed, displayPoint, nearestPoint,
                        timestamp, speed, snapshot != null ? snapshot.getCurrentPoint() : null, distance, bearing,
                        adventure.distanceAhead(displayPoint, segmentIndex), remainingDistance,
                        adventure.getRouteLength(), firstStep, secondStep, hint, poi));
                point = displayPoint;
            }
        }
        return point;
    }

    private void loadTrack(boolean showAdventure) {
        // Loads the stored points for the track field, which stopRecording sets just before
        // calling this.
        new ProgressDialogFragment();
        ProgressDialogFragment dialog = new ProgressDialogFragment();
        dialog.setTitle(activity.getString(R.string.progress_track_title));
        dialog.show(activity.getFragmentManager(), "TrackSaving");
        dialog.setMessage(activity.getString(R.string.progress_init_database), 0);
        new LoadTrackTask(dialog, showAdventure).execute(new Track[]{track});
    }

    // The pointer is rotated by the point's bearing and the map bearing while recording.
    private org.oscim.backend.canvas.a createPointerDrawable(TrackPoint point) {
        org.oscim.backend.canvas.a drawable = null;
        try {
            Bitmap bitmap = pointerBitmap;
            // The stopped icon is drawn unrotated; only the recording icon turns. Any exception,
            // including a null point while recording, returns null.
            if (isServiceRunning()) {
                Matrix matrix = new Matrix();
                matrix.postRotate(point.getBearing() + compassLayer.getMap().h().a());
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
            drawable = AndroidGraphics.drawableToBitmap(new BitmapDrawable(activity.getResources(), bitmap));
        } catch (Exception e1) {}
        return drawable;
    }

    public static TrackPointData getSignDisplay() {
        return instance == null ? null : instance.signDisplay;
    }

    private static void resetAccuracyMode() {
        accurate = true;
        goodCount = 0;
        badCount = 0;
    }

    // Scales all radii by the active profile.
    private void loadTrackingConfig() {
        double scale;
        // Without an adventure the activity profile is created from preferences only once and then
        // reused; with one, the adventure's profile decides.
        if (adventure == null) {
            if (activityProfile == null) {
                TrackingActivity.ActivityType type = Preferences.getInstance().getActivityType();
                activityProfile = new ActivityProfile(type);
            }
            scale = activityProfile.getWeight();
            trackTolerance = activityProfile.getSpeedFactor();
        } else {
            scale = adventure.getProfile().getScale();
            trackTolerance = adventure.getProfile().getTolerance();
        }
        // Each radius is its base value times the scale, truncated to whole metres: a scale of 1.5
        // gives a start search radius of 75, a route radius of 15, an out-of-route radius of 30, a
        // POI radius of 37 and a minimum step of 4.
        startSearchRadius = (int) (50.0 * scale);
        finishRadius = (int) (10.0 * scale);
        routeRadius = (int) (10.0 * scale);
        outOfRouteRadius = (int) (20.0 * scale);
        offRouteRadius = (int) (10.0 * scale);
        waypointRadius = (int) (50.0 * scale);
        poiRadius = (int) (25.0 * scale);
        turnRadius = (int) (50.0 * scale);
        arrivalRadius = (int) (10.0 * scale);
        minStepDistance = (int) (scale * 3.0);
    }

    private boolean hasAdventure() {
        return adventure != null;
    }

    private boolean startRecording() {
        boolean started = false;
        // A recording already running is stopped as not finished first, which also opens the edit
        // dialog for that track.
        if (isServiceRunning()) {
            stopRecording(false);
        }
        dismissOutOfRouteDialog();
        if (service != null) {
            try {
                if (!service.isTracking()) {
                    trackingData.reset();
                    // With sign support the profile uses the GPS time and distance intervals from
                    // preferences; otherwise it is built from the chosen activity type.
                    if (Shared.AppConfig.isSupportsSigns()) {
                        Preferences preferences = Preferences.getInstance();
                        activityProfile = new ActivityProfile(preferences.getGpsTimeInterval(),
                                preferences.getGpsDistanceInterval());
                    } else {
                        TrackingActivity.ActivityType type = Preferences.getInstance().getActivityType();
                        activityProfile = new ActivityProfile(type);
                    }
                    // An adventure recording tells the service the adventure id; free tracking
                    // does not.
                    if (adventure != null) {
                        service.startAdventure(activityProfile, adventure.getId());
                    } else {
                        service.startTracking(activityProfile);
                    }
                    if (trackLayer != null) {
                        trackLayer.setLineColor(activityProfile.getColor());
                    }
                    TrackingEvents.notifyTrackSelected(adventure == null ? 0L : adventure.getId());
                    // True only when the service is bound, not recording after the stop above, and
                    // no exception was thrown; callers refresh the tracking state only then.
                    started = true;
                }
            } catch (Exception e1) {}
        }
        return started;
    }

    private void reverseDirection() {
        // Clearing the guidance state resets the segment search, so the first point after reversal
        // is matched against the other direction from scratch.
        resetState(true);
        if (direction == DirectionEnum.Normal) {
            adventure = adventureReversed;
            direction = DirectionEnum.Reversed;
        } else {
            adventure = adventureNormal;
            direction = DirectionEnum.Normal;
        }
    }

    // Widens the radius by the point's accuracy, or by the last fix's PDOP (capped at 10) without a point.
    public int adjustRadius(int radius, TrackPoint point) {
        double maxFactor = 10.0;
        if (point != null) {
            // With a point, only its accuracy widens the radius, truncated: 10 m plus an accuracy
            // of 4.7 gives 14.
            radius = (int) (radius + point.getAccuracy());
        } else if (activityProfile == null || activityProfile.isOnFoot()) {
            GpsManager.GpsFix fix = GpsManager.getLastFix();
            if (fix != null) {
                double pdop = fix.getPdop();
                if (!(pdop <= 1.0)) {
                    radius = (int) ((!(pdop > 10.0) ? pdop : maxFactor) * radius);
                }
            }
        }
        return radius;
    }

    @Override
    public void onGpsFix(GpsManager.GpsFix fix) {
        // Each reading updates the accuracy mode before the listener sees it, so processLocation
        // already uses the new mode for the next point.
        updateSpeedMode(fix.getPdop());
        if (listener != null) {
            listener.onGpsFix(fix);
        }
    }

    @Override
    public void onGpsStatus(GpsStatus status) {
        if (listener != null) {
            listener.onGpsStatus(status);
        }
    }

    public void startAdventure(Adventure adventure, int startIndex) {
        // Routing uses its own PDOP limit and starts from a fully cleared state.
        pdopLimit = pdopLimitRouting;
        resetState(true);
        adventure.prepare();
        // A negative start index means the start segment is searched near the last known position
        // within the start search radius.
        int index = startIndex < 0 ? adventure.findNearest(lastPoint, startSearchRadius, Adventure.NearType.Start) : startIndex;
        adventureNormal = adventure;
        adventureReversed = adventure.getReversed();
        // Starting past the middle of the route follows it in reverse: with 100 points and a
        // nearest index of 60 the reversed copy is used.
        if (index > adventure.getPoints().size() / 2) {
            this.adventure = adventureReversed;
            direction = DirectionEnum.Reversed;
        } else {
            this.adventure = adventureNormal;
            direction = DirectionEnum.Normal;
        }
        if (listener != null) {
            // The listener learns the chosen adventure and direction before recording starts, even
            // if starting then fails.
            listener.onAdventureSet(this.adventure, direction);
        }
        if (startRecording()) {
            refreshTrackingState(true);
            // Directions to the start are sent right away when a position is already known,
            // instead of waiting for the next point.
            if (lastPoint != null) {
                showInitialDirections();
            }
        }
    }

    @Override
    public void onTrackSelected(Track track) {}

    @Override
    public void onTrackSaved(Track track, boolean updateMap) {
        saveTrack(track, updateMap);
    }

    @Override
    public void onPoint(TrackPoint point) {
        // The service's callback for every new location.
        processLocation(point);
    }

    public void stopRecording(boolean finished) {
        // Sign values and the message flag are reset even when nothing is being recorded and the
        // method returns early.
        if (signDisplay != null) {
            signDisplay.init();
        }
        boolean hadAdventure = adventure != null;
        // Only a finished route recording, triggered by arrival or by a fall back to the first
        // segment, sends the track-removed event.
        if (hadAdventure && finished) {
            TrackingEvents.notifyTrackRemoved(adventure.getId());
        }
        messageShown = false;
        if (service != null) {
            try {
                if (!service.isTracking()) {
                    return;
                }
                // An exception while finishing is swallowed and the rest of the stop still runs.
                service.finishTracking();
            } catch (Exception e1) {}
            // Runs after the service finished, so the pointer switches to the stopped icon; the
            // adventure is kept for the edit dialog.
            refreshTrackingState(false);
            resetState(false);
            if (listener != null) {
                listener.onDirections(new TrackingDirections(TrackingDirections.TrackingTypeEnum.Stopped));
            }
            Track stopped = null;
            try {
                // The track is taken from the service before it is cleared; speed limits are
                // copied from trackingData before that data is reset.
                stopped = service.getTrack();
                service.clearTrack();
            } catch (Exception e1) {}
            if (stopped != null) {
                stopped.setMaxSpeed(trackingData.getMaxSpeed());
                stopped.setMinSpeed(trackingData.getMinSpeed());
                track = stopped;
                // The edit dialog is told whether an adventure was loaded when the stop began.
                loadTrack(hadAdventure);
            }
            trackingData.reset();
        }
    }

    @Override
    public void onTrackDeleted(Track track) {
        // The deleted track's line is removed from the live layer.
        if (trackLayer != null) {
            trackLayer.clear();
            trackLayer.getMap().g();
            DatabaseManager.closeExtra();
        }
    }

    @Override
    public void onEditCancelled(Track track) {
        if (trackLayer != null) {
            trackLayer.clear();
            trackLayer.getMap().g();
        }
    }

    public Adventure getActiveAdventure() {
        return adventure;
    }

    public void startFreeTracking() {
        // Free tracking uses the tracking PDOP limit and clears any loaded adventure.
        pdopLimit = pdopLimitTracking;
        resetState(true);
        if (startRecording()) {
            refreshTrackingState(true);
        }
    }

    public void resumeView() {
        // The compass and listener are brought up to date with the last point, then location
        // updates restart.
        viewSuspended = false;
        if (trackLayer != null) {
            trackLayer.setSuspended(false);
        }
        if (compassLayer != null) {
            compassLayer.setLocation(lastPoint, createPointerDrawable(lastPoint), isServiceRunning());
        }
        if (listener != null) {
            listener.onPointUpdated(lastPoint, trackingData);
        }
        startUpdates();
    }

    public void pauseView() {
        viewSuspended = true;
        if (trackLayer != null) {
            trackLayer.setSuspended(true);
        }
        // Updates continue while recording so the track keeps growing in the background.
        if (!isServiceRunning()) {
            stopForegroundUpdates();
        }
    }

    public void destroy() {
        // A recording service stays marked as running; the binding is released and every view
        // reference is dropped, so this tracker is not used afterwards.
        if (!isServiceRunning()) {
            detachService();
        }
        if (service != null) {
            service.removeListener(this);
        }
        listener = null;
        activity.unbindService(this);
        trackLayer = null;
        compassLayer = null;
        activity = null;
    }

    public void startUpdates() {
        if (service != null) {
            try {
                // Exceptions from the service are swallowed in this and the two following methods,
                // and the listener is notified of the service state in every case.
                service.startSession();
            } catch (Exception e1) {}
            notifyServiceState();
        }
    }

    public void stopForegroundUpdates() {
        if (service != null) {
            try {
                service.halt(false);
            } catch (Exception e1) {}
            notifyServiceState();
        }
    }

    public void stopUpdates() {
        if (service != null) {
            try {
                service.stopSession();
            } catch (Exception e1) {}
            notifyServiceState();
        }
    }

    public boolean isTracking() {
        // False while the service is unbound or when it throws.
        boolean tracking = false;
        if (service != null) {
            try {
                tracking = service.isTracking();
            } catch (Exception e1) {}
        }
        return tracking;
    }

    public boolean isPaused() {
        return paused;
    }

    public void pause() {
        // The paused flag stops processLocation from updating statistics and the drawn line; the
        // compass keeps following the position.
        paused = true;
        if (service != null) {
            service.pauseRecording();
        }
    }

    public void resume() {
        paused = false;
        if (service != null) {
            service.resumeRecording();
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // The listener is registered first so new points arrive here; the service's last point is
        // processed before attachService restores a running recording, which then replaces
        // lastPoint.
        service = ((TrackingService.TrackingBinder) binder).getService();
        service.setListener(this);
        processLocation(service.getLastPoint());
        attachService();
        notifyServiceState();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // The service reference is cleared, so isTracking reports false until the next connection.
        if (service != null) {
            service.setListener(null);
            service.releaseBinder();
            service = null;
        }
        notifyServiceState();
    }

    public void initPointer() {
        // The stopped and recording icons are fixed resources; only the tint comes from
        // preferences.
        pointerIconStopped = R.drawable.ic_pointer_circle;
        pointerIconTracking = R.drawable.ic_pointer_arrow;
        createPointerBitmap();
        if (compassLayer != null) {
            compassLayer.refresh();
            compassLayer.setLocation(lastPoint, getPointerDrawable(), isServiceRunning());
        }
    }

    public TrackingData getTrackingData() {
        return trackingData;
    }

    public TrackPoint getLastPoint() {
        return lastPoint;
    }

    public float getLastBearing() {
        return lastPoint == null ? 0.0F : lastPoint.getBearing();
    }

    /**
     * The track being recorded, else the one last stopped or restored.
     */
    public Track getTrack() {
        Track recording = isTracking() ? service.getTrack() : null;
        return recording != null ? recording : track;
    }

    /**
     * The message for a guidance state. The callers give no detail; it is not shown.
     */
    public String getStatus(int status, String detail) {
        return activity.getString(status == STATUS_TRACKING_OUT ? R.string.msg_out_of_route : R.string.msg_go_to_start);
    }

    @Override
    public long getId() {
        // Stays the same for this tracker's lifetime.
        return id;
    }

    @Override
    public void onGpsDisabled() {
        boolean askToEnable = true;
        // Only one GPS dialog at a time; either button clears the flag so the next disabled event
        // can show it again.
        if (!gpsDialogShown) {
            gpsDialogShown = true;
            final ConfirmDialog dialog = new ConfirmDialog(activity);
            // Without an activity the dialog only informs with a single button, and its positive
            // button does not open the location settings.
            if (activity == null) {
                askToEnable = false;
            }
            if (askToEnable) {
                dialog.setButtons(R.string.label_yes, R.string.label_no);
                dialog.setMessage(R.string.msg_no_gps_ask);
            } else {
                dialog.setSingleButton(R.string.label_ok);
                dialog.setMessage(R.string.msg_no_gps);
            }
            final boolean openSettings = askToEnable;
            dialog.setListener(new ConfirmDialog.DialogListener() {
                @Override
                public void onPositive() {
                    if (openSettings) {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        Tracker.this.activity.startActivity(intent);
                    }
                    dialog.dismiss();
                    Tracker.this.gpsDialogShown = false;
                }

                @Override
                public void onNeutral() {}

                @Override
                public void onNegative() {
                    dialog.dismiss();
                    Tracker.this.gpsDialogShown = false;
                }
            });
            dialog.show();
        }
    }

    private class SaveTrackTask extends AsyncTask<Track, Integer, Long> {
        private int progressMax;
        private int messageRes = 0;
        private Context context;
        private Tracker tracker;
        private ProgressDialogFragment progressDialog;
        private boolean updateMap;

        public SaveTrackTask(Context context, Tracker tracker, ProgressDialogFragment progressDialog, boolean updateMap) {
            this.context = context;
            this.tracker = tracker;
            this.progressDialog = progressDialog;
            this.updateMap = updateMap;
        }

        @Override
        protected Long doInBackground(Track... tracks) {
            // Only the first track passed is saved.
            Track track = tracks[0];
            SQLiteDatabase database = DatabaseManager.getMainWritable();
            TrackPointList points = track.getPoints();
            Long result;
            // An empty track saves nothing and returns 0.
            if (points.size() == 0) {
                result = 0L;
            } else {
                // A progress value of -1 switches the dialog message: simplifying, saving with the
                // point count as maximum, then cleaning up.
                messageRes = R.string.progress_track_generalize;
                publishProgress(new Integer[]{-1});
                track.simplify();
                track.setClosed(true);
                progressMax = points.size();
                messageRes = R.string.progress_track_save;
                publishProgress(new Integer[]{-1});
                // Points are saved only when the track row got a positive id, with progress
                // published after each point.
                long trackId = track.saveTrack(database);
                if (trackId > 0L) {
                    int count = 0;
                    for (TrackPoint point : track.getPoints()) {
                        point.save(database, trackId);
                        count++;
                        publishProgress(new Integer[]{count});
                    }
                }
                // After saving, the temporary points in the user database are deleted and that
                // database is reset, so a later restore finds nothing.
                messageRes = R.string.progress_memory_clean;
                publishProgress(new Integer[]{-1});
                database.close();
                SQLiteDatabase userDatabase = DatabaseManager.getUserWritable();
                tracker.deleteTrackPoints(userDatabase);
                userDatabase.close();
                DatabaseManager.getUserDb().reset();
                DatabaseHelper helper = DatabaseManager.getExtraDb();
                if (helper != null) {
                    helper.onMaintain(trackId);
                }
                // The saved track is exported to the map only when requested and a map activity
                // exists.
                if (updateMap) {
                    ActivityMap map = ActivityMap.getInstance();
                    if (map != null) {
                        map.exportTrack(track);
                    }
                }
                result = trackId;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Long result) {
            // Runs on the UI thread once saving ends, closing the progress dialog before the
            // tracker clears its line.
            super.onPostExecute(result);
            progressDialog.dismiss();
            tracker.onSaveFinished();
        }

        // A negative value switches the message, any other value is the number of saved points.
        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            int value = values[0];
            if (value < 0) {
                progressDialog.setMessage(context.getString(messageRes), progressMax);
            } else {
                progressDialog.setProgress(value);
            }
        }
    }

    private class LoadTrackTask extends AsyncTask<Track, Integer, Track> {
        private ProgressDialogFragment progressDialog;
        private boolean showAdventure;

        public LoadTrackTask(ProgressDialogFragment progressDialog, boolean showAdventure) {
            this.progressDialog = progressDialog;
            this.showAdventure = showAdventure;
        }

        @Override
        protected Track doInBackground(Track... tracks) {
            // The stored points are read in insertion order and loaded under the track's own id,
            // unlike restoreTrack, which uses 0.
            Track track = tracks[0];
            SQLiteDatabase database = DatabaseManager.getUserWritable();
            Cursor cursor = database.rawQuery("select * from trackpoints order by _id", null);
            track.getPoints().loadFromCursor(cursor, track.getId());
            cursor.close();
            database.close();
            return track;
        }

        @Override
        protected void onPostExecute(Track track) {
            super.onPostExecute(track);
            progressDialog.dismiss();
            Tracker.this.showTrackDialog(track, showAdventure);
        }
    }

    /**
     * Callbacks to the activity, delivered only when the activity passed to the constructor
     * implements this interface.
     */
    public interface TrackerListener {
        void showMessage(int messageRes, boolean alert, boolean vibrate, boolean keepScreenOn);

        void onGpsFix(GpsManager.GpsFix fix);

        void onGpsStatus(GpsStatus status);

        void onAdventureSet(Adventure adventure, DirectionEnum direction);

        void onTrackChanged(Track track);

        void onPointAdded(TrackPoint point);

        void onPointUpdated(TrackPoint point, TrackingData data);

        void onDirections(TrackingDirections directions);

        void showText(String text);

        void onAccuracyModeChanged(boolean accurate);

        void onLocationReceived(TrackPoint point);

        void onTrackingDataUpdated(TrackPoint point, TrackingData data);

        void onServiceStateChanged();
    }

    /**
     * Reversed means the adventure field holds the copy returned by getReversed.
     */
    public enum DirectionEnum {
        Normal,
        Reversed
    }
}
