// Stand-in for the VTM map library (org.oscim): MapRenderer (obfuscated name).
package org.oscim.renderer;

public final class h {
    /** Scale of the coordinates in render buckets. */
    public static final float b = 8f;
    private static int backgroundColor = 0xffdddddd;

    private h() {
    }

    /** Binds the quad vertex buffer (no GL here). */
    public static void b(int vertexAttribute) {
    }

    /** Sets the colour behind the map. */
    public static void a(int color) {
        backgroundColor = color;
    }

    public static int getBackgroundColor() {
        return backgroundColor;
    }
}
