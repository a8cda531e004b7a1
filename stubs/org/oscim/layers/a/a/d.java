// Stand-in for the VTM map library (org.oscim, vtm-jts): PointDrawable (obfuscated name), a single point.
package org.oscim.layers.a.a;

import java.util.Collections;

public class d extends JtsDrawable {
    public d(org.oscim.core.c point) {
        super(Collections.singletonList(point));
    }
}
