// Stand-in for the VTM map library (org.oscim): LineTexBucket; only its renderer is used by the app.
package org.oscim.renderer.bucket;

public final class LineTexBucket {
    private LineTexBucket() {
    }

    public static final class Renderer {
        private Renderer() {
        }

        /** Draws the buckets of this type; returns the next bucket of another type. */
        public static f a(f bucket, org.oscim.renderer.GLViewport v, float scale, g buckets) {
            return f.skip(bucket);
        }
    }
}
