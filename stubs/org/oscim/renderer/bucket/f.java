// Stand-in for the VTM map library (org.oscim): RenderBucket (obfuscated name), one drawing batch in a chain.
package org.oscim.renderer.bucket;

public abstract class f {
    public static final int LINE = 0;
    public static final int TEXLINE = 1;
    public static final int POLYGON = 2;
    public static final int MESH = 3;
    public static final int HAIRLINE = 5;
    public static final int SYMBOL = 6;
    public static final int BITMAP = 7;

    public final int type;
    /** Next bucket. */
    public f s;

    protected f(int type) {
        this.type = type;
    }

    /** Drops the bucket's data. */
    protected void a() {
    }

    /** Skips the buckets of this one's type: nothing is drawn in this stand-in. */
    static f skip(f bucket) {
        f b = bucket.s;
        while (b != null && b.type == bucket.type)
            b = b.s;
        return b;
    }
}
