// Stand-in for the VTM map library (org.oscim): PolygonBucket; only its renderer is used by the app.
package org.oscim.renderer.bucket;

public final class PolygonBucket {
    private PolygonBucket() {
    }

    public static final class Renderer {
        private Renderer() {
        }

        /** Draws the buckets of this type; returns the next bucket of another type. */
        public static f a(f bucket, org.oscim.renderer.GLViewport v, int start, boolean clip) {
            return f.skip(bucket);
        }
    }
}
