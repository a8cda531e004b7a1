/*
 * Turns the platform's location, NMEA and GNSS status callbacks into events for one GpsListener
 * and one StatusListener. requestUpdates and setListener call start, which requests locations from
 * GPS and, when the preference allows, from the network provider, and registers the NMEA and GNSS
 * callbacks on the main looper; stop removes all three. The NMEA callback keeps the latest usable
 * GSA result in lastFix and the GNSS callback keeps the latest satellite count in status. Each GPS
 * location is stamped with both when lastFix is recent.
 */
package sollerix.lib.gps;

import sollerix.lib.AppBase;
import sollerix.lib.settings.Preferences;
import sollerix.lib.tracking.TrackPoint;

import android.content.Context;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * Takes fixes from the device's LocationManager (GPS, and the network provider when coarse
 * positions are allowed) and hands them to one GpsListener as TrackPoints. NMEA GSA sentences give
 * the dilution of precision and the GNSS status the satellites; both go to the StatusListener and
 * are stamped on the GPS fixes.
 */
public class GpsManager implements GpsEventListener
{
    /**
     * Holds the values of one GSA sentence as NmeaParser fills them. time is the wall-clock moment
     * of parsing and decides whether the fix still belongs to a new location.
     */
    public static class GpsFix
    {
        /**
         * The GSA fix type; NmeaParser returns only fixes with a type of 2 or more.
         */
        public int fixType;
        public int satellitesUsed;
        public double pdop;
        public double hdop;
        public double vdop;
        public long time;

        public double getPdop()
        {
            return pdop;
        }
    }

    public interface StatusListener
    {
        void onGpsStarted();

        void onGpsFix(GpsFix fix);

        void onGpsStatus(GpsStatus status);
    }

    /**
     * This field is static, so every GpsManager shares it, and it keeps its value after stop.
     */
    private static GpsFix lastFix;

    private final LocationManager locationManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private GpsListener listener;
    private StatusListener statusListener;
    private int interval;
    private float minDistance;
    private boolean active;
    /**
     * The latest satellite count from the GNSS callback; it is null until the first satellite
     * status arrives.
     */
    private GpsStatus status;

    private final android.location.LocationListener locationListener = new android.location.LocationListener()
    {
        @Override
        public void onLocationChanged(Location location)
        {
            TrackPoint point = new TrackPoint(location);
            // The age check uses the current clock, not the location's time. For example, a GSA
            // parsed 3.5 s before this callback is stamped on the point, one parsed 6 s before is
            // not, and network provider fixes are never stamped.
            GpsFix fix = lastFix;
            // A fix older than 5 s belongs to an earlier position.
            if (fix != null && LocationManager.GPS_PROVIDER.equals(location.getProvider())
                    && System.currentTimeMillis() - fix.time < 5000)
                point.setGpsInfo(fix, status);
            if (listener != null) listener.onLocationChanged(GpsManager.this, point);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras)
        {
            if (listener != null) listener.onStatusChanged(GpsManager.this, provider, status, extras);
        }

        @Override
        public void onProviderEnabled(String provider)
        {
            if (listener != null) listener.onProviderEnabled(GpsManager.this, provider);
        }

        @Override
        public void onProviderDisabled(String provider)
        {
            if (listener != null) listener.onProviderDisabled(GpsManager.this, provider);
        }
    };

    private final OnNmeaMessageListener nmeaListener = new OnNmeaMessageListener()
    {
        @Override
        public void onNmeaMessage(String message, long timestamp)
        {
            if (listener != null) listener.onGpsNmea(GpsManager.this, message);
            // Every sentence goes to the listener as raw text; only GSA sentences with a fix
            // replace lastFix.
            GpsFix fix = NmeaParser.parse(message);
            if (fix != null)
            {
                lastFix = fix;
                if (statusListener != null) statusListener.onGpsFix(fix);
            }
        }
    };

    private final GnssStatus.Callback gnssCallback = new GnssStatus.Callback()
    {
        @Override
        public void onStarted()
        {
            if (statusListener != null) statusListener.onGpsStarted();
        }

        @Override
        public void onSatelliteStatusChanged(GnssStatus gnss)
        {
            // Counts the satellites the receiver marks as used in the fix; the total seen is
            // getSatelliteCount.
            int used = 0;
            for (int i = 0; i < gnss.getSatelliteCount(); i++)
                if (gnss.usedInFix(i)) used++;
            // A new GpsStatus is built each time and kept for stamping later GPS fixes.
            status = new GpsStatus(gnss.getSatelliteCount(), used);
            if (statusListener != null) statusListener.onGpsStatus(status);
            if (listener != null) listener.onGpsStatusChanged(status);
        }
    };

    public GpsManager(Context context)
    {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * The PDOP/HDOP of the last GSA sentence any manager received, or null.
     */
    public static GpsFix getLastFix()
    {
        return lastFix;
    }

    /**
     * Starts updates at most every given seconds and meters (0 means as often as possible).
     */
    public void requestUpdates(GpsListener listener, int seconds, float meters)
    {
        // The listener replaces the previous one rather than being added, so only one listener
        // receives events.
        this.listener = listener;
        interval = seconds;
        minDistance = meters;
        start();
    }

    /**
     * Replaces the listener; stopped updates start again with the last interval.
     */
    public void setListener(GpsListener listener)
    {
        this.listener = listener;
        // While active, nothing is requested again; the callbacks read this field on each event,
        // so the new listener gets the events at once.
        if (!active) start();
    }

    public void setStatusListener(StatusListener statusListener)
    {
        this.statusListener = statusListener;
    }

    public void setUpdateInterval(int seconds, int meters)
    {
        // While stopped, the values are only stored and take effect on the next start.
        interval = seconds;
        minDistance = meters;
        // A new request for the same listener replaces the old one.
        if (active) start();
    }

    public boolean isActive()
    {
        return active;
    }

    public void stop()
    {
        // Returning early keeps a second stop from removing the registrations again.
        if (!active) return;
        active = false;
        locationManager.removeUpdates(locationListener);
        locationManager.removeNmeaListener(nmeaListener);
        locationManager.unregisterGnssStatusCallback(gnssCallback);
    }

    /**
     * The newest last known location of any enabled provider, or null when there is none.
     */
    public TrackPoint getLastLocation()
    {
        Location best = null;
        try
        {
            // getProviders(true) lists only enabled providers. A SecurityException, such as one
            // raised without location permission, is logged, and the newest location found so far
            // is returned.
            for (String provider : locationManager.getProviders(true))
            {
                Location location = locationManager.getLastKnownLocation(provider);
                // The newest location is chosen by its own time, not by accuracy, so a network fix
                // one second newer beats an older GPS fix.
                if (location != null && (best == null || location.getTime() > best.getTime())) best = location;
            }
        }
        catch (SecurityException e)
        {
            AppBase.getInstance().getLogger().logException(e);
        }
        return best == null ? null : new TrackPoint(best);
    }

    private void start()
    {
        try
        {
            // Seconds become milliseconds in long arithmetic; 0 stays 0, which asks for updates as
            // often as the provider gives them.
            long time = interval * 1000L;
            // A provider the device lacks is skipped rather than requested.
            if (locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER))
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, time, minDistance, locationListener, Looper.getMainLooper());
            if (Preferences.getInstance().isGpsUseCoarse() && locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER))
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, time, minDistance, locationListener, Looper.getMainLooper());
            // The NMEA and GNSS callbacks are added only on the first start. A restart while
            // active would otherwise register them a second time.
            if (!active)
            {
                locationManager.addNmeaListener(nmeaListener, handler);
                locationManager.registerGnssStatusCallback(gnssCallback, handler);
            }
            // This line runs only when no SecurityException was thrown. A start without permission
            // therefore leaves the manager inactive, and a later setListener tries again.
            active = true;
        }
        catch (SecurityException e)
        {
            AppBase.getInstance().getLogger().logException(e);
        }
    }
}
