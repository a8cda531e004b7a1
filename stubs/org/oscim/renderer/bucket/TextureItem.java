// Stand-in for the VTM map library (org.oscim): a texture of a texture bucket.
package org.oscim.renderer.bucket;

public class TextureItem {
    private boolean loaded;

    /** Uploads the texture (no GL here: marks it loaded). */
    public void a() {
        loaded = true;
    }
}
