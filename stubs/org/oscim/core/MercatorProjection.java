// Stand-in for the VTM map library (org.oscim), which this app uses in an obfuscated build: Mercator projection.
package org.oscim.core;

public final class MercatorProjection {
    public static final double EARTH_CIRCUMFERENCE = 40075016.686;
    public static final double LATITUDE_MAX = 85.05112877980659;

    private MercatorProjection() {
    }

    /** Longitude to map x in 0..1. */
    public static double c(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    /** Latitude to map y in 0..1 (0 at the north edge). */
    public static double a(double latitude) {
        double lat = Math.max(-LATITUDE_MAX, Math.min(LATITUDE_MAX, latitude));
        double sinLat = Math.sin(Math.toRadians(lat));
        double y = 0.5 - Math.log((1 + sinLat) / (1 - sinLat)) / (4 * Math.PI);
        return Math.max(0, Math.min(1, y));
    }

    /** Map x in 0..1 to longitude. */
    public static double d(double x) {
        return 360.0 * (x - 0.5);
    }

    /** Map y in 0..1 to latitude. */
    public static double b(double y) {
        return 90 - 360 * Math.atan(Math.exp((y - 0.5) * (2 * Math.PI))) / Math.PI;
    }

    /** Metres per pixel at the latitude for the map scale (a scale of 1 is one tile for the world). */
    public static double a(double latitude, double scale) {
        return Math.cos(Math.toRadians(latitude)) * EARTH_CIRCUMFERENCE / (Tile.SIZE * scale);
    }
}
