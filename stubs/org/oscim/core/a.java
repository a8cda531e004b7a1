// Stand-in for the VTM map library (org.oscim): BoundingBox (obfuscated name), in degrees.
package org.oscim.core;

public class a {
    /** Bounds in microdegrees: max latitude, max longitude, min latitude, min longitude. */
    public final int a;
    public final int b;
    public final int c_3;
    public final int d;

    public a(double minLatitude, double minLongitude, double maxLatitude, double maxLongitude) {
        a = (int) Math.round(maxLatitude * 1E6);
        b = (int) Math.round(maxLongitude * 1E6);
        c_3 = (int) Math.round(minLatitude * 1E6);
        d = (int) Math.round(minLongitude * 1E6);
    }

    public double getMinLatitude() {
        return c_3 / 1E6;
    }

    public double getMinLongitude() {
        return d / 1E6;
    }

    public double getMaxLatitude() {
        return a / 1E6;
    }

    public double getMaxLongitude() {
        return b / 1E6;
    }

    /** Min latitude. */
    public double g() {
        return getMinLatitude();
    }

    /** Max latitude. */
    public double e() {
        return getMaxLatitude();
    }

    /** Min longitude. */
    public double h() {
        return getMinLongitude();
    }

    /** Max longitude. */
    public double f() {
        return getMaxLongitude();
    }

    /** True when the point lies inside or on the border. */
    public boolean a(c point) {
        return point != null && point.a >= c_3 && point.a <= a && point.b >= d && point.b <= b;
    }

    /** Centre point. */
    public c d() {
        return new c((getMinLatitude() + getMaxLatitude()) / 2, (getMinLongitude() + getMaxLongitude()) / 2);
    }

    @Override
    public String toString() {
        return "BoundingBox [minLat=" + getMinLatitude() + ", minLon=" + getMinLongitude()
                + ", maxLat=" + getMaxLatitude() + ", maxLon=" + getMaxLongitude() + "]";
    }
}
