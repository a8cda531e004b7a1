// Stand-in for the VTM map library (org.oscim): CanvasAdapter (obfuscated name).
package org.oscim.backend;

public final class b {
    /** Display density in dots per inch (set from the device when the assets are set up). */
    public static float b_3 = 160;

    private b() {
    }
}
