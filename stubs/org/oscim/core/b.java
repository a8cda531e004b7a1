// Stand-in for the VTM map library (org.oscim): Box (obfuscated name), x/y extents.
package org.oscim.core;

public class b {
    public double a;
    public double b;
    public double c;
    public double d;

    public b() {
    }

    /** True when the point lies inside or on the border. */
    public boolean a(f p) {
        return p.a >= a && p.a <= b && p.b >= c && p.b <= d;
    }
}
