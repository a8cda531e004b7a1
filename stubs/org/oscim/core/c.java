// Stand-in for the VTM map library (org.oscim): GeoPoint (obfuscated name), a latitude/longitude pair.
package org.oscim.core;

public class c {
    /** Latitude and longitude in microdegrees. */
    public final int a;
    public final int b;

    public c(double latitude, double longitude) {
        // Latitude is clamped to ±90 here, while VTM's GeoPoint clamps it to the Mercator limit of
        // about ±85.05.
        a = (int) Math.round(Math.max(-90, Math.min(90, latitude)) * 1E6);
        b = (int) Math.round(Math.max(-180, Math.min(180, longitude)) * 1E6);
    }

    /** Latitude. */
    public double a() {
        return a / 1E6;
    }

    /** Longitude. */
    public double b() {
        return b / 1E6;
    }

    /** Great-circle distance in metres. */
    public double b(c other) {
        double lat1 = Math.toRadians(a()), lat2 = Math.toRadians(other.a());
        double dLat = lat2 - lat1;
        double dLon = Math.toRadians(other.b() - b());
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * 6378137.0 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof c && ((c) o).a == a && ((c) o).b == b;
    }

    @Override
    public int hashCode() {
        return 31 * a + b;
    }

    @Override
    public String toString() {
        return "[lat=" + a() + ",lon=" + b() + "]";
    }
}
