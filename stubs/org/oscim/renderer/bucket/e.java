// Stand-in for the VTM map library (org.oscim): MeshBucket (obfuscated name); only its renderer is used by the app.
package org.oscim.renderer.bucket;

public final class e {
    private e() {
    }

    /** Renderer. */
    public static final class a {
        private a() {
        }

        /** Draws the buckets of this type; returns the next bucket of another type. */
        public static f a(f bucket, org.oscim.renderer.GLViewport v) {
            return f.skip(bucket);
        }
    }
}
