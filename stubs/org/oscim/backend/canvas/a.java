// Stand-in for the VTM map library (org.oscim): backend Bitmap interface (obfuscated name).
package org.oscim.backend.canvas;

public interface a {
    /** Width in pixels. */
    int b();

    /** Height in pixels. */
    int c();
}
