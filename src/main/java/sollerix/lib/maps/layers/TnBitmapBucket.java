/*
 * Texture bucket that writes one four-vertex quad for a sprite when a texture is present. The
 * override that takes vertex and index buffers appends those vertices to the vertex buffer and
 * records where they start. The no-argument override calls the base and then drops the texture, so
 * later writes add nothing.
 */
package sollerix.lib.maps.layers;

import java.nio.ShortBuffer;

import org.oscim.renderer.bucket.TextureBucket;

public class TnBitmapBucket extends TextureBucket {

    private short[] vertexData;
    private org.oscim.backend.canvas.a texture;
    private int spriteHeight;
    private int spriteWidth;

    @Override
    protected void a(ShortBuffer vbuffer, ShortBuffer ibuffer) {
        if (texture != null) {
            writeVertices(vbuffer);
            f.a();
        }

    }

    private void writeVertices(ShortBuffer vbuffer) {
        // create vbo struct and write to vertex shorts
        short[] vertex = this.vertexData;
        // Sprite size is scaled by a renderer factor and cut to short. Each vertex is six shorts:
        // a position of 0 or dx and 0 or dy, two -1 entries, then a 0/1 pair marking the corner.
        short dx = (short) (int) (this.spriteWidth * org.oscim.renderer.h.b);
        short dy = (short) (int) (this.spriteHeight * org.oscim.renderer.h.b);

        int o = 0;
        // Corners go (0,0), (0,dy), (dx,0), (dx,dy), which is 24 shorts in all, so vertexData must
        // hold at least 24 entries.
        vertex[(o++)] = 0; vertex[(o++)] = 0; vertex[(o++)] = -1; vertex[(o++)] = -1; vertex[(o++)] = 0; vertex[(o++)] = 0;
        vertex[(o++)] = 0; vertex[(o++)] = dy; vertex[(o++)] = -1; vertex[(o++)] = -1; vertex[(o++)] = 0; vertex[(o++)] = 1;
        vertex[(o++)] = dx; vertex[(o++)] = 0; vertex[(o++)] = -1; vertex[(o++)] = -1; vertex[(o++)] = 1; vertex[(o++)] = 0;
        vertex[(o++)] = dx; vertex[(o++)] = dy; vertex[(o++)] = -1; vertex[(o++)] = -1; vertex[(o++)] = 1; vertex[(o++)] = 1;

        // The offset is taken before the put and stored in bytes, because position counts shorts
        // of two bytes each.
        this.q = (vbuffer.position() * 2);
        vbuffer.put(vertex);
    }

    @Override
    protected void a() {
        super.a();

        if (texture != null) {
            texture = null;
        }
    }

    protected TnBitmapBucket()
    {
        super(0);
    }

    public static final class Renderer
    {
        /**
         * Six indices cover the four vertices of one quad as two triangles.
         */
        public static final int INDICES_PER_SPRITE = 6;
    }
}
