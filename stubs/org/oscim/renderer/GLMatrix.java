// Stand-in for the VTM map library (org.oscim): a 4x4 matrix (row-major). Uploading it to GL is dropped.
package org.oscim.renderer;

public class GLMatrix {
    private final float[] m = new float[16];

    public GLMatrix() {
        m[0] = m[5] = m[10] = m[15] = 1;
    }

    /** Sets translation (tx, ty) and uniform scale. */
    public void c(float tx, float ty, float scale) {
        java.util.Arrays.fill(m, 0);
        m[0] = m[5] = scale;
        m[10] = m[15] = 1;
        m[3] = tx;
        m[7] = ty;
    }

    /** this = left * this. */
    public void c(GLMatrix left) {
        a(left, this);
    }

    /** this = left * right. */
    public void a(GLMatrix left, GLMatrix right) {
        float[] r = new float[16];
        for (int i = 0; i < 4; i++)
            for (int j = 0; j < 4; j++)
                for (int k = 0; k < 4; k++)
                    r[i * 4 + j] += left.m[i * 4 + k] * right.m[k * 4 + j];
        System.arraycopy(r, 0, m, 0, 16);
    }

    /** Sets the matrix as a shader uniform (no GL here). */
    public void a(int location) {
    }
}
