// Stand-in for the VTM map library (org.oscim): GLState (obfuscated name). No GL: the calls are dropped.
package org.oscim.renderer;

public final class d {
    private d() {
    }

    /** useProgram */
    public static boolean a(int program) {
        return false;
    }

    /** blend */
    public static void a(boolean enable) {
    }

    /** depth and stencil test */
    public static void a(boolean depth, boolean stencil) {
    }

    /** enableVertexArrays */
    public static void a(int va1, int va2) {
    }
}
