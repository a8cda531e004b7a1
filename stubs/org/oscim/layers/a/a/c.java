// Stand-in for the VTM map library (org.oscim, vtm-jts): LineDrawable (obfuscated name), a polyline.
package org.oscim.layers.a.a;

import java.util.List;

public class c extends JtsDrawable {
    public c(List<? extends org.oscim.core.c> points) {
        super(points);
    }
}
