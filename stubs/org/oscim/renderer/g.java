// Stand-in for the VTM map library (org.oscim): LayerRenderer (obfuscated name). No GL runs in this stand-in,
// so the map never calls a renderer; the layers keep theirs.
package org.oscim.renderer;

public abstract class g {
    /** Update pass before drawing. */
    public abstract void a(GLViewport v);

    /** Draw pass. */
    public abstract void b(GLViewport v);

    /** Whether there is something to draw; nothing draws here, so nothing keeps it. */
    protected void a(boolean ready) {
    }
}
