// Stand-in for the VTM map library (org.oscim): MapPosition (obfuscated name).
package org.oscim.core;

public class e {
    /** Map centre in Mercator coordinates 0..1. */
    public double a;
    public double b;
    /** Scale: 2^zoom, 1 shows the whole world on one tile. */
    public double c = 1;
    public float bearing;
    public float tilt;
    /** Zoom level, the integer part of log2(scale). */
    public int f;

    public e() {
        a = 0.5;
        b = 0.5;
    }

    /** Sets the centre from latitude and longitude. */
    public e a(double latitude, double longitude) {
        a = MercatorProjection.c(longitude);
        b = MercatorProjection.a(latitude);
        return this;
    }

    public void a(c point) {
        a(point.a(), point.b());
    }

    /** Sets the scale; the zoom level follows. */
    public e a(double scale) {
        c = Math.max(1, scale);
        f = (int) Math.floor(Math.log(c) / Math.log(2) + 1E-9);
        return this;
    }

    public e a(int zoomLevel) {
        f = Math.max(0, Math.min(30, zoomLevel));
        c = 1 << f;
        return this;
    }

    public double c() {
        return c;
    }

    public int d() {
        return f;
    }

    public c f() {
        return new c(g(), h());
    }

    /** Latitude of the centre. */
    public double g() {
        return MercatorProjection.b(b);
    }

    /** Longitude of the centre. */
    public double h() {
        return MercatorProjection.d(a);
    }

    public float a() {
        return bearing;
    }

    public float b() {
        return tilt;
    }

    /** Copies another position into this one. */
    public void b(e other) {
        a = other.a;
        b = other.b;
        c = other.c;
        f = other.f;
        bearing = other.bearing;
        tilt = other.tilt;
    }

    /** Centres on the box and picks the largest scale that shows all of it in a view of the given size. */
    public void setByBoundingBox(a box, int viewWidth, int viewHeight) {
        double minX = MercatorProjection.c(box.getMinLongitude());
        double minY = MercatorProjection.a(box.getMaxLatitude());
        double dx = Math.abs(MercatorProjection.c(box.getMaxLongitude()) - minX);
        double dy = Math.abs(MercatorProjection.a(box.getMinLatitude()) - minY);
        double zx = dx == 0 ? Double.MAX_VALUE : viewWidth / (dx * Tile.SIZE);
        double zy = dy == 0 ? Double.MAX_VALUE : viewHeight / (dy * Tile.SIZE);
        double scale = Math.min(zx, zy);
        a(scale == Double.MAX_VALUE ? 1 << 18 : scale);
        a = minX + dx / 2;
        b = minY + dy / 2;
        bearing = 0;
        tilt = 0;
    }

    @Override
    public String toString() {
        return "[x=" + a + ", y=" + b + ", lat=" + g() + ", lon=" + h() + ", z=" + f + ", s=" + c
                + ", r=" + bearing + ", t=" + tilt + "]";
    }
}
