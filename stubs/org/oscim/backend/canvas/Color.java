// Stand-in for the VTM map library (org.oscim): colour helpers on ARGB ints.
package org.oscim.backend.canvas;

public final class Color {
    private Color() {
    }

    /** Red 0..255. */
    public static int e(int color) {
        return (color >>> 16) & 0xff;
    }

    /** Green 0..255. */
    public static int f(int color) {
        return (color >>> 8) & 0xff;
    }

    /** Blue 0..255. */
    public static int g(int color) {
        return color & 0xff;
    }
}
