// Stand-in for the VTM map library (org.oscim, vtm-jts): a geometry drawn by a VectorLayer, with its style.
package org.oscim.layers.a.a;

import java.util.ArrayList;
import java.util.List;

public abstract class JtsDrawable {
    protected final List<org.oscim.core.c> points;
    protected f style = f.b().a();

    protected JtsDrawable(List<? extends org.oscim.core.c> points) {
        this.points = new ArrayList<>(points);
    }

    /** Sets the style. */
    public void a(f style) {
        this.style = style;
    }

    public List<org.oscim.core.c> getPoints() {
        return points;
    }
}
