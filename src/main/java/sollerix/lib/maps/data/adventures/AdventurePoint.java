/*
 * An immutable latitude, longitude and altitude triple. It converts to the map's position type and
 * to a fresh TrackPoint, and offers a haversine distance between two coordinate pairs.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.tracking.TrackPoint;

import android.location.Location;

/**
 * One point of an adventure route, or any position handed between map and tracking code.
 */
public class AdventurePoint {
    private final double latitude;
    private final double longitude;
    private final double altitude;

    public AdventurePoint(double latitude, double longitude) {
        // Altitude defaults to 0.0.
        this(latitude, longitude, 0.0);
    }

    public AdventurePoint(double latitude, double longitude, double altitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
    }

    public AdventurePoint(TrackPoint point) {
        this(point.getLatitude(), point.getLongitude(), point.getAltitude());
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getAltitude() {
        return altitude;
    }

    public org.oscim.core.c getPosition() {
        return new org.oscim.core.c(latitude, longitude);
    }

    /**
     * A new track point each call, so callers may change it.
     */
    public TrackPoint getLocation() {
        TrackPoint point = new TrackPoint(latitude, longitude);
        point.setAltitude(altitude);
        return point;
    }

    public float distanceTo(Location location) {
        // Measured through a new TrackPoint that carries this point's altitude.
        return getLocation().distanceTo(location);
    }

    /**
     * Great-circle distance in metres.
     */
    public static double distance(double lat1, double lon1, double lat2, double lon2) {
        // Haversine formula with a mean Earth radius of 6371008.8 m. For example, (0, 0) to (0, 1)
        // gives dLon 0.0174533, h of about 7.615e-5, sqrt(h) of about 0.0087266, and a distance of
        // about 111195 m.
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // Math.min keeps asin's argument at or below 1 when rounding pushes sqrt(h) just past it
        // for nearly opposite points.
        return 2 * 6371008.8 * Math.asin(Math.min(1, Math.sqrt(h)));
    }
}
