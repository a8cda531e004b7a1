// Stand-in for the VTM map library (org.oscim): tile constants (obfuscated name).
package org.oscim.core;

public final class j {
    /** Tile size in pixels. */
    public static final int a = Tile.SIZE;

    private j() {
    }
}
