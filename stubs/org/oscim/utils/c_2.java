// Stand-in for the VTM map library (org.oscim): FastMath (obfuscated name).
package org.oscim.utils;

public final class c_2 {
    private c_2() {
    }

    /** value limited to min..max. */
    public static double a(double value, double min, double max) {
        return value < min ? min : (value > max ? max : value);
    }
}
