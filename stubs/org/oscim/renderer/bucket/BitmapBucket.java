// Stand-in for the VTM map library (org.oscim): BitmapBucket, a bitmap drawn as one texture.
package org.oscim.renderer.bucket;

public class BitmapBucket extends TextureBucket {
    private final boolean reuseBitmap;
    private org.oscim.backend.canvas.a bitmap;
    private int width;
    private int height;

    public BitmapBucket(boolean reuseBitmap) {
        super(BITMAP);
        this.reuseBitmap = reuseBitmap;
    }

    /** Sets the bitmap and its drawing size. */
    public void a(org.oscim.backend.canvas.a bitmap, int width, int height) {
        this.bitmap = bitmap;
        this.width = width;
        this.height = height;
    }

    @Override
    protected void a() {
        super.a();
        if (!reuseBitmap)
            bitmap = null;
    }

    public static final class Renderer {
        private Renderer() {
        }

        public static f a(f bucket, org.oscim.renderer.GLViewport v, float scale, float alpha) {
            return skip(bucket);
        }
    }
}
