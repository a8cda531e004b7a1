/*
 * Bound Android service that receives location fixes from GpsManager, filters and orients them,
 * and forwards each kept point to a single listener. While recording, it buffers the points and
 * writes them to the user database in batches. onStartCommand must run first, because it creates
 * the speed filter and the notification icon. startSession then begins locating, which creates the
 * GpsManager that startTracking and stopTracking reconfigure. In playback mode, chosen by
 * DebugConfig, a stored track is replayed on a Handler timer instead of using GPS. The static
 * instance lets refreshSensors and resumeSensors reach the running service, and with smart GPS a
 * battery receiver keeps location updates running while charging.
 */
package sollerix.lib.tracking;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.database.DatabaseManager;
import sollerix.lib.gps.GpsEventListener;
import sollerix.lib.gps.GpsListener;
import sollerix.lib.gps.GpsManager;
import sollerix.lib.gps.GpsStatus;
import sollerix.lib.DebugConfig;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.settings.Preferences;
import sollerix.lib.utils.ResourceUtils;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

public class TrackingService extends Service implements GpsManager.StatusListener, GpsListener
{
    /**
     * handler and pollTask drive playback: pollTask runs tickPlayback and reposts itself every
     * DebugConfig.getGpsStep milliseconds until stopPolling removes it.
     */
    private final Handler handler;
    private final Runnable pollTask;
	private final int initialIndex;
    
    private boolean locating;
    private boolean tracking;
    private boolean paused;
    private boolean playback;
    
    /**
     * Last non-zero bearing, carried forward to points whose own bearing comes out zero.
     */
    private float bearing = 0;
    private TrackingListener listener;
    private GpsManager gpsTracker;
    
    private Bitmap notificationIcon;
    private TrackPoint lastPoint;
    /**
     * Points waiting to be written; null until prepareTrack runs, and again for a moment after a
     * synchronous flush.
     */
    private TrackPointList pendingPoints;
    private Track track;
    /**
     * Index of the track point that the next playback tick dispatches.
     */
    private int replayIndex;
    private ActivityProfile profile;
    private SpeedFilter speedFilter;
    private NotificationCompat.Builder notificationBuilder;
    
    private Adventure adventure;
    private boolean gpsDetached = false;
    
	/**
	 * Set in onStartCommand and cleared in onDestroy, so the static helpers do nothing when no
	 * service is running.
	 */
	private static TrackingService instance;
	
	private boolean charging;
	private boolean batteryReceiverRegistered;

	public static void refreshSensors()
	{
		if (instance != null)
			instance.refreshPowerState();
	}

	public static void resumeSensors()
	{
		if (instance != null)
			instance.resumeListener();
	}

	/**
	 * With smart GPS on, battery updates decide when GPS may stop. With it off, locating is
	 * started if needed and battery updates are no longer watched.
	 */
	private void refreshPowerState()
	{
		if (Preferences.getInstance().isSmartGps())
		{
            if (!batteryReceiverRegistered) registerBatteryReceiver();
		}
        else
        {
            if (!locating) startLocating();
            if (batteryReceiverRegistered) unregisterBatteryReceiver();
        }
	}

    private void registerBatteryReceiver()
    {
        if (!Preferences.getInstance().isSmartGps() || batteryReceiverRegistered) return;
        try
        {
            // ACTION_BATTERY_CHANGED is sticky, so registering delivers the current battery state
            // right away and charging is set without waiting for a change. A registration error is
            // swallowed and leaves the flag false.
            super.registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            batteryReceiverRegistered = true;
        }
        catch (Exception exception) {}
    }

    private void unregisterBatteryReceiver()
    {
        if (!batteryReceiverRegistered) return;
        try
        {
            super.unregisterReceiver(batteryReceiver);
        }
        catch (Exception exception) {}
        // The flag is cleared even when unregistering throws, so a later register call is not
        // blocked.
        batteryReceiverRegistered = false;
    }

    public class TrackingBinder extends Binder
    {
        /**
         * Bound clients call this to reach the running service directly.
         */
        public TrackingService getService() {  return TrackingService.this; }
    }

    /**
     * releaseBinder sets this to null, after which onBind hands clients null.
     */
    private TrackingBinder binder = new TrackingBinder();

    /**
     * Only one listener is held at a time, and the service wraps its calls to it in try blocks so
     * that its exceptions do not reach the GPS code.
     */
    public interface TrackingListener
    {
        void onGpsFix(GpsManager.GpsFix fix);

        void onGpsStatus(GpsStatus status);

        void onPoint(TrackPoint lastPoint);

        long getId();

        void onGpsDisabled();
    }

    /**
     * Rejects implausible fixes using a window of the last five points that had a speed. count
     * grows by one for each point with a speed that reaches the end of accept, whether accepted or
     * not. The network check and the speed-jump check apply only once count exceeds 3.
     */
    private class SpeedFilter
    {
        private int count;
        private TrackPointList recentPoints = new TrackPointList();

        private float averageSpeed()
        {
            synchronized (recentPoints)
            {
                float total = 0f;
                int n = 0;
                for (int i = 0; i < recentPoints.size(); i++)
                {
                    float speed = recentPoints.get(i).getSpeed();
                    // Speeds of 0.1 or less are left out of the mean.
                    if (speed > 0.1f)
                    {
                        total += speed;
                        n++;
                    }
                }
                // The plain mean of the qualifying speeds is returned.
                return total / n;
            }
        }

        public void clear()
        {
            recentPoints.clear();
            count = 0;
        }

        public boolean accept(TrackPoint point)
        {
            // Once count exceeds 3, every point from the network provider is rejected.
            if (count > 3 && LocationManager.NETWORK_PROVIDER.equals(point.getProvider())) return false;

            // While tracking, a point is dropped if its accuracy value is larger than the last
            // point's and it lies closer than the profile's distance interval. Example: last
            // accuracy 5 m, new accuracy 12 m, 2 m apart, interval 3: rejected.
            if (lastPoint != null && tracking && point.getAccuracy() > lastPoint.getAccuracy() && point.distanceTo(lastPoint) < profile.getDistanceInterval())
                return false;

            // A standing point is accepted but kept out of the window, so it neither counts nor
            // lowers the average.
            if (point.getSpeed() < 0.1f) return true;

            boolean accepted = true;
            if (count > 3)
            {
                float avg = averageSpeed();
                // Example: recent speeds of 2, 3, 4, 3 and 3 give a mean of 3, so 7 is rejected
                // and 6 is accepted. A rejected point still enters the window.
                if (point.getSpeed() > 2 * avg)
                {
                    accepted = false;
                }
            }
            synchronized (recentPoints)
            {
                recentPoints.add(point);
                // Dropping the oldest point keeps the window at five points.
                if (recentPoints.size() > 5) recentPoints.remove(0);
            }
            count++;
            return accepted;
        }
    }

    // ---------------------------------------------------------------------------------------------------------------------

    public TrackingService()
    {
        initialIndex = 0;
        // The debug setting fixes playback for the service's whole lifetime.
        playback = DebugConfig.isFakeGps();
        handler = new Handler();
        pollTask = new Runnable() {
            @Override
            public void run() {
                {
                    tickPlayback();
                    handler.postDelayed(this, DebugConfig.getGpsStep());
                }
            }
        };
    }

    @Override
    public void onGpsFix(GpsManager.GpsFix fix)
    {
        if (listener != null)
            try
            {
                listener.onGpsFix(fix);
            }
            catch (Exception e)
            {
                AppBase.getInstance().getLogger().logException(e);
            }
    }

    @Override
    public void onLocationChanged(GpsEventListener sender, TrackPoint point)
    {
        // gpsDetached holds back incoming fixes until resumeListener clears it.
        if (!gpsDetached) addPoint(point);
    }

    @Override
    public void onProviderEnabled(GpsEventListener sender, String provider)
    {
    }

    @Override
    public void onStatusChanged(GpsEventListener sender, String provider, int status, Bundle extras)
    {
    }

    @Override
    public void onProviderDisabled(GpsEventListener sender, String provider)
    {
    }

    @Override
    public void onGpsStatus(GpsStatus status)
    {
        if (listener != null)
            try
            {
                listener.onGpsStatus(status);
            }
            catch (Exception e)
            {
                AppBase.getInstance().getLogger().logException(e);
            }
    }

    private void tickPlayback()
    {
        if (!playback) return;
        // The index advances only while tracking; otherwise each tick dispatches the same point
        // again. Example with 3 points: ticks move the index to 1, 2 and then 3. At 3 the lookup
        // throws and the catch prints it, so no point is dispatched from then on.
        if (tracking && replayIndex < track.getPointsCount()) replayIndex++;
        try
        {
            dispatchPoint(track.getPoints().get(replayIndex));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Uncaught exceptions on any thread go to the app logger. The speed filter is created
        // here, so addPoint while tracking needs onStartCommand to have run. START_NOT_STICKY
        // means the system does not recreate the service after killing it.
        instance = this;
        Thread.setDefaultUncaughtExceptionHandler(AppBase.getInstance().getLogger());
        notificationIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
        speedFilter = new SpeedFilter();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return binder;
    }

    private void saveTrackPoints(TrackPointList points)
    {
        SQLiteDatabase db = DatabaseManager.getUserWritable();
        for (TrackPoint point : points)
            point.save(db, 0);
        db.close();
    }

    @Override
    public void onGpsStarted()
    {
    }

    public void addPoint(TrackPoint point)
    {
        // && binds tighter than ||, so a null point is always dropped, while the accuracy check
        // and the speed filter apply only while tracking.
        if (point == null || tracking && (!point.isAccurate() || !speedFilter.accept(point)))    // rejected
            return;

        if (lastPoint == null)
        {
            // The first point keeps its own bearing, and it updates the carried bearing only if it
            // has one.
            if (point.hasBearing()) bearing = point.getBearing();
        }
        else
        {
            // A duplicate of the last point is dropped before bearing, dispatch and buffering.
            if (lastPoint.isDuplicateOf(point)) return;
            float b = lastPoint.bearingTo(point);
            if (b == 0) b = point.getBearing();
            // Example: if bearingTo gives 0 and the fix also reports 0, the previous bearing, say
            // 90, is kept and written into the point.
            if (b != 0) bearing = b;
            point.setBearing(bearing);
        }

        lastPoint = point;
        // Points are dispatched even while paused; pausing only stops buffering.
        dispatchPoint(lastPoint);

        if (tracking && !paused)
        {
            pendingPoints.add(point);
            // At 100 buffered points, the batch is written on a background thread and a new buffer
            // is started.
            if (pendingPoints.size() >= 100)
            {
                flushPoints(false);
            }
        }
    }

    private void dispatchPoint(TrackPoint point)
    {
        if (listener != null)
            try
            {
                listener.onPoint(point);
            }
            catch (Exception e)
            {
                AppBase.getInstance().getLogger().logException(e);
            }
    }

    public void setListener(TrackingListener listener)
    {
        this.listener = listener;
    }

    public void removeListener(TrackingListener listener)
    {
        if (this.listener == listener) this.listener = null;
    }

    public void startTracking(ActivityProfile profile)
    {
        // In playback, starting only restarts the replay from the first point, and the profile is
        // not used.
        if (playback)
        {
            replayIndex = 0;
            tracking = true;
        }
        else
            beginTracking(profile);
    }

    public void startAdventure(ActivityProfile profile, long adventureId)
    {
        // The adventure is set before tracking starts, so prepareTrack copies its name, types and
        // difficulty into the new track.
        adventure = new Adventure(adventureId);
        startTracking(profile);
    }

    private void beginTracking(ActivityProfile profile)
    {
        // A second start while tracking is ignored, keeping the current profile and track.
        // gpsTracker must already exist, so startSession has to run first.
        if (tracking) return;
        paused = false;
        this.profile = profile;
        gpsTracker.setUpdateInterval(this.profile.getTimeInterval(), this.profile.getDistanceInterval());
        showForegroundNotification();
        prepareTrack(true);
    }

    private void stopLocationUpdates(boolean force)
    {
        // Location updates keep running while tracking, and nothing is done when not locating.
        if (tracking || !locating) return;

        if (!force)
        {
            // Without force, charging keeps GPS on, and without smart GPS the updates slow to the
            // 30 and 15 interval instead of stopping. GPS stops only when forced, or when smart
            // GPS is on and the device is not charging.
            if (charging) return;
            if (!Preferences.getInstance().isSmartGps())
            {
                gpsTracker.setUpdateInterval(30, 15);
                return;
            }
        }

        gpsTracker.stop();
        locating = false;
    }

    public void halt(boolean force)
    {
        if (playback)
            stopPolling();
        else
            stopLocationUpdates(force);
    }

    /**
     * Writes the buffered points now and keeps buffering, so that the temp database holds the
     * whole recording so far.
     */
    public void syncTrack()
    {
        if (pendingPoints == null || pendingPoints.size() == 0) return;
        // The buffer is swapped before writing, so points added during the write go to the new
        // list.
        TrackPointList points = pendingPoints;
        pendingPoints = new TrackPointList();
        saveTrackPoints(points);
    }

    public void flushPending()
    {
        flushPoints(false);
    }

    public void swapListener(TrackingListener listener)
    {
        // The listener is replaced only when both report the same id. A listener must already be
        // set, because this.listener is dereferenced.
        if (this.listener.getId() == listener.getId())
            this.listener = listener;
    }

    public void flushPoints(boolean sync)
    {
        // pendingPoints must exist, so this needs prepareTrack to have run.
        if (pendingPoints.size() == 0) return;

        final TrackPointList points = pendingPoints;

        if (sync)
        {
            // The synchronous path leaves the buffer null; stopTracking creates a new one right
            // after this through prepareTrack.
            pendingPoints = null;
            saveTrackPoints(points);
        }
        else
        {
            // The worker writes the old list while the field gets a fresh one, so new points do
            // not go into the list being written.
            new Thread(new Runnable() {
                @Override
                public void run()
                {
                    saveTrackPoints(points);
                }
            }).start();
            pendingPoints = new TrackPointList();
        }
    }

    public void startSession()
    {
        if (playback)
            restoreTrack();
        else
            startLocating();
    }

    public void finishTracking()
    {
        if (playback)
        {
            replayIndex = 0;
            tracking = false;
        }
        else
            stopTracking();
    }

    public void stopSession()
    {
        halt(true);
    }

    // ---------------------------------------------------------------------------------------------------------------------

    @Override
    public void onDestroy()
    {
        // Tracking is finished first because stopLocationUpdates does nothing while tracking;
        // finishing also writes the buffered points.
        if (tracking) finishTracking();
        halt(true);

        if (notificationIcon != null)
        {
            if (!notificationIcon.isRecycled()) notificationIcon.recycle();
            notificationIcon = null;
        }
        try
        {
            stopForeground(true);
        }
        catch (Exception e)
        {
        }
        unregisterBatteryReceiver();
        // Clearing the instance turns refreshSensors and resumeSensors into no-ops.
        instance = null;
    }

    public void pauseRecording()
    {
        paused = true;
    }

    public void resumeRecording()
    {
        paused = false;
    }

    public void clearTrack()
    {
        // In playback the replay track is kept.
        if (!playback) track = null;
    }

    public Track getTrack()
    {
        // Playback hands out a new empty Track rather than the replay track.
        return playback ? new Track() : track;
    }


    private void startLocating()
    {
        final Preferences prefs = Preferences.getInstance();
        if (locating)
        {
            // If already locating and not tracking, updates drop back to the idle interval
            // preferences.
            if (!tracking) gpsTracker.setUpdateInterval(prefs.getGpsIdleTimeInterval(), prefs.getGpsDistanceInterval());
            return;
        }

        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        // The listener is told when the GPS provider is off, but GpsManager is still created and
        // still requests updates. Exceptions from the listener here are ignored.
        if (!gpsEnabled && listener != null)
            try
            {
                listener.onGpsDisabled();
            }
            catch (Exception ignore) {}

        gpsTracker = new GpsManager(this);
        gpsTracker.setStatusListener(this);
        gpsTracker.requestUpdates(this, prefs.getGpsTimeInterval(), prefs.getGpsDistanceInterval());
        // lastPoint starts from the last known location, so the first new fix gets its bearing
        // from it and is checked against it for duplication.
        lastPoint = gpsTracker.getLastLocation();
        locating = true;
    }

    private final BroadcastReceiver batteryReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Missing extras read as -1.
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);  // get battery level
            int maxLevel = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            onBatteryChanged(level, maxLevel, status);
        }
    };

    //---------------------------------------------------------------------------------------------------------------------


    private void onBatteryChanged(float level, float maxLevel, int status)
    {
        // Only the CHARGING status counts; a full battery on the charger reports a different
        // status and counts as not charging.
        charging = status == BatteryManager.BATTERY_STATUS_CHARGING;
        refreshPowerState();
    }

    private void restoreTrack()
    {
        replayIndex = initialIndex;
        SQLiteDatabase db = DatabaseManager.getMainWritable();
        track = new Track();
        // The debug track is read from the main database and reversed when DebugConfig says so.
        // Every point is then marked as coming from the GPS provider.
        track.loadPoints(db, DebugConfig.getTrackId(), DebugConfig.isTrackReverse());
        db.close();
        for (TrackPoint point : track.getPoints())
            point.setProvider(LocationManager.GPS_PROVIDER);
        // An empty track dispatches nothing and never starts the polling loop. Otherwise the first
        // point is sent at once, and pollTask runs now and then keeps reposting itself.
        if (track.getPointsCount() != 0)
        {
            dispatchPoint(track.getPoints().get(initialIndex));
            pollTask.run();
        }
    }

    private void stopPolling()
    {
        try
        {
            handler.removeCallbacks(pollTask);
        }
        catch (Exception e)
        {
        }
    }

    private void stopTracking()
    {
        if (!tracking) return;

        final Preferences prefs = Preferences.getInstance();
        // Updates drop to the idle interval preferences. The buffer is then written on this thread
        // before prepareTrack(false) clears the adventure, replaces the buffer and sets tracking
        // to false. Finally the speed filter is cleared and the notification removed.
        gpsTracker.setUpdateInterval(prefs.getGpsIdleTimeInterval(), prefs.getGpsDistanceInterval());
        flushPoints(true);
        prepareTrack(false);
        speedFilter.clear();
        stopForeground(true);
    }

    private void resumeListener()
    {
        if (!gpsDetached) return;
        gpsDetached = false;
        // The listener is reattached, and the profile's intervals are restored when a profile is
        // set.
        if (lastPoint != null) addPoint(lastPoint);
        if (gpsTracker != null)
        {
            gpsTracker.setListener(this);
            if (profile != null) gpsTracker.setUpdateInterval(profile.getTimeInterval(), profile.getDistanceInterval());
        }
    }

    /**
     * The argument is copied to the tracking field only at the end, after the buffer has been
     * replaced.
     */
    private void prepareTrack(boolean tracking)
    {
        if (playback) return;
        if (tracking)
        {
            speedFilter.clear();
            track = new Track();
            // The activity type comes from preferences rather than from the profile, which
            // supplies only color and width. A started adventure overrides the name, both types
            // and the difficulty.
            final TrackingActivity.ActivityType activityType = Preferences.getInstance().getActivityType();
            track.setActivityType(activityType.getId());
            track.setAdventureType(Adventure.ActivityType.fromTrackingType(activityType).getId());
            track.setDifficulty(1);
            track.setColor(profile.getColor());
            track.setWidth(profile.getWidth());
            if (adventure != null)
            {
                track.setName(adventure.getName());
                final Adventure.ActivityType at = adventure.getActivityType();
                track.setActivityType(TrackingActivity.ActivityType.fromAdventureType(at).getId());
                track.setAdventureType(at.getId());
                track.setDifficulty(adventure.getCategory().getId());
            }
        }
        else
            adventure = null;
        pendingPoints = new TrackPointList();
        this.tracking = tracking;
    }

    @SuppressLint({"InlinedApi", "NewApi"})
    private void showForegroundNotification()
    {
        // Stopping first leaves a single tracking notification, which is posted under the id
        // Shared.FirstRequestCode.
        stopForeground(true);
        // Android 8 and later show a notification only in a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            ((NotificationManager) super.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel("tracking", super.getString(R.string.menu_tracking_notification), NotificationManager.IMPORTANCE_LOW));
        notificationBuilder = new NotificationCompat.Builder(this, "tracking");
        notificationBuilder.setLargeIcon(notificationIcon);
        notificationBuilder.setSmallIcon(R.drawable.ic_notify_tracking);
        notificationBuilder.setContentTitle(super.getString(R.string.app_name));
        notificationBuilder.setContentText(super.getString(R.string.menu_tracking_notification));
        notificationBuilder.setContentIntent(createContentIntent(false));
        notificationBuilder.setColor(ResourceUtils.getColor(this, R.color.appthemelight_material_primary_dark));
        notificationBuilder.setShowWhen(false);
        // setPriority needs API 16.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
        startForeground(Shared.FirstRequestCode, notificationBuilder.build());
    }

    private PendingIntent createContentIntent(boolean tracking)
    {
        // Tapping the notification opens ActivityMap. Request code 0 with FLAG_IMMUTABLE yields
        // the same PendingIntent on every call.
        return PendingIntent.getActivity(this, 0, new Intent(this, ActivityMap.class), PendingIntent.FLAG_IMMUTABLE);
    }

    public void releaseBinder()
    {
        binder = null;
    }

    public TrackPoint getLastPoint()
    {
        return lastPoint;
    }

    public boolean isTracking()
    {
        return tracking;
    }
}
