// Stand-in for the VTM map library (org.oscim): GLViewport, the viewport with its position and matrices.
package org.oscim.renderer;

public class GLViewport extends org.oscim.map.d {
    /** Position. */
    public final org.oscim.core.e E = pos;
    /** Model-view-projection matrix. */
    public final GLMatrix D = new GLMatrix();
    /** View-projection matrix. */
    public final GLMatrix a = new GLMatrix();
    /** Projection matrix. */
    public final GLMatrix B = new GLMatrix();
}
