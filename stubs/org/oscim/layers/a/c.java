// Stand-in for the VTM map library (org.oscim, vtm-jts): VectorLayer (obfuscated name), holds drawables.
package org.oscim.layers.a;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.oscim.layers.a.a.JtsDrawable;

public class c extends org.oscim.layers.d {
    private final List<JtsDrawable> drawables = new CopyOnWriteArrayList<>();

    public c(org.oscim.map.b map) {
        super(map);
    }

    /** Adds a drawable. */
    public void a(JtsDrawable drawable) {
        drawables.add(drawable);
    }

    /** Removes a drawable. */
    public void b(JtsDrawable drawable) {
        drawables.remove(drawable);
    }

    /** Applies the changes: asks for a redraw. */
    public void e() {
        b_3.c();
    }
}
