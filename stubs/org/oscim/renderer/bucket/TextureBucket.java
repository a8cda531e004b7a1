// Stand-in for the VTM map library (org.oscim): TextureBucket, a bucket of textured quads.
package org.oscim.renderer.bucket;

import java.nio.ShortBuffer;

public class TextureBucket extends f {
    /** Offset of the vertices in the vertex buffer, in bytes. */
    public int q;
    /** The texture. */
    public TextureItem f = new TextureItem();

    protected TextureBucket(int type) {
        super(type);
    }

    /** Writes the vertices and indices. */
    protected void a(ShortBuffer vertices, ShortBuffer indices) {
    }

    @Override
    protected void a() {
        f = new TextureItem();
    }

    public static final class Renderer {
        private Renderer() {
        }

        /** Draws the buckets of this type; returns the next bucket of another type. */
        public static f a(f bucket, org.oscim.renderer.GLViewport v, float scale) {
            return skip(bucket);
        }
    }
}
