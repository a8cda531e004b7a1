package sollerix.lib.gps;

import sollerix.lib.tracking.TrackPoint;

import android.os.Bundle;

/**
 * Receives what a GpsManager reports. Every fix must be handled; the other events are optional.
 */
public interface GpsListener
{
    void onLocationChanged(GpsEventListener sender, TrackPoint point);

    default void onProviderEnabled(GpsEventListener sender, String provider) {}

    default void onProviderDisabled(GpsEventListener sender, String provider) {}

    default void onStatusChanged(GpsEventListener sender, String provider, int status, Bundle extras) {}

    default void onGpsStatusChanged(GpsStatus status) {}

    default void onGpsNmea(GpsEventListener sender, String sentence) {}
}
