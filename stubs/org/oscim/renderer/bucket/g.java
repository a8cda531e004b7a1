// Stand-in for the VTM map library (org.oscim): RenderBuckets (obfuscated name), a layer's chain of buckets.
package org.oscim.renderer.bucket;

public class g {
    private f first;

    /** Sets the chain. */
    public void a(f bucket) {
        first = bucket;
    }

    /** First bucket. */
    public f b() {
        return first;
    }

    /** Clears the chain. */
    public void c() {
        for (f b = first; b != null; b = b.s)
            b.a();
        first = null;
    }

    /** Compiles the buckets for upload; true when there is something to draw. */
    public boolean a(boolean addFill) {
        return first != null;
    }

    /** Binds the buffers (no GL here). */
    public void e() {
    }
}
