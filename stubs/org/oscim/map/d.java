// Stand-in for the VTM map library (org.oscim): Viewport (obfuscated name). Converts between geo points,
// Mercator map coordinates (0..1) and screen pixels for the map position and the view size. No tilt projection.
package org.oscim.map;

import org.oscim.core.MercatorProjection;
import org.oscim.core.Tile;

public class d {
    protected final org.oscim.core.e pos = new org.oscim.core.e();
    protected int width;
    protected int height;

    synchronized void setScreenSize(int w, int h) {
        width = w;
        height = h;
    }

    synchronized void setMapPosition(org.oscim.core.e p) {
        pos.b(p);
    }

    /** Copies the position into out; true when it differed. */
    public synchronized boolean d(org.oscim.core.e out) {
        boolean changed = out.a != pos.a || out.b != pos.b || out.c != pos.c
                || out.bearing != pos.bearing || out.tilt != pos.tilt;
        out.b(pos);
        return changed;
    }

    /** Sets the rotation (bearing) in degrees. */
    public synchronized void a(double degree) {
        double d = degree % 360;
        pos.bearing = (float) (d < 0 ? d + 360 : d);
    }

    /** Sets the tilt in degrees. */
    public synchronized void b(float tilt) {
        pos.tilt = Math.max(0, Math.min(65, tilt));
    }

    /** Screen point of a geo point, relative to the view centre. */
    public void a(org.oscim.core.c geoPoint, org.oscim.core.f out) {
        b(MercatorProjection.c(geoPoint.b()), MercatorProjection.a(geoPoint.a()), out);
    }

    /** Geo point at view pixel (x, y), measured from the top-left corner. */
    public org.oscim.core.c b(float x, float y) {
        org.oscim.core.f p = new org.oscim.core.f();
        a(x, y, p);
        return new org.oscim.core.c(MercatorProjection.b(p.b), MercatorProjection.d(p.a));
    }

    /** Screen point of map coordinates (Mercator 0..1), relative to the view centre. */
    public synchronized void b(double x, double y, org.oscim.core.f out) {
        double px = (x - pos.a) * pos.c * Tile.SIZE;
        double py = (y - pos.b) * pos.c * Tile.SIZE;
        double r = Math.toRadians(pos.bearing);
        out.a = px * Math.cos(r) - py * Math.sin(r);
        out.b = px * Math.sin(r) + py * Math.cos(r);
    }

    /** Map coordinates (Mercator 0..1) at view pixel (x, y), measured from the top-left corner. */
    public synchronized void a(double x, double y, org.oscim.core.f out) {
        double sx = x - width / 2.0;
        double sy = y - height / 2.0;
        double r = Math.toRadians(-pos.bearing);
        double px = sx * Math.cos(r) - sy * Math.sin(r);
        double py = sx * Math.sin(r) + sy * Math.cos(r);
        out.a = pos.a + px / (pos.c * Tile.SIZE);
        out.b = Math.max(0, Math.min(1, pos.b + py / (pos.c * Tile.SIZE)));
    }

    /** Box in map coordinates that holds the visible area, grown by expand pixels on each side. */
    public synchronized void a(org.oscim.core.b box, int expand) {
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        org.oscim.core.f p = new org.oscim.core.f();
        double[][] corners = {{-expand, -expand}, {width + expand, -expand},
                {-expand, height + expand}, {width + expand, height + expand}};
        for (double[] c : corners) {
            a(c[0], c[1], p);
            minX = Math.min(minX, p.a);
            maxX = Math.max(maxX, p.a);
            minY = Math.min(minY, p.b);
            maxY = Math.max(maxY, p.b);
        }
        box.a = minX;
        box.b = maxX;
        box.c = minY;
        box.d = maxY;
    }
}
