// Stand-in for the VTM map library (org.oscim): GLShader (obfuscated name).
package org.oscim.renderer;

public final class c {
    private c() {
    }

    /** Compiles a program; 0 as there is no GL context in this stand-in. */
    public static int c(String vertexSource, String fragmentSource) {
        return 0;
    }
}
