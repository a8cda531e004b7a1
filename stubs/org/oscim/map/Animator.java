// Stand-in for the VTM map library (org.oscim): map Animator. Nothing is drawn, so each animation sets its
// end position at once (and the map notifies its listeners).
package org.oscim.map;

public class Animator {
    private final b map;

    Animator(b map) {
        this.map = map;
    }

    public void animateTo(long duration, org.oscim.core.a box) {
        org.oscim.core.e pos = map.h();
        pos.setByBoundingBox(box, map.a(), map.b());
        map.a(pos);
    }

    public void animateTo(org.oscim.core.a box) {
        animateTo(1000, box);
    }

    /** Centres on the point; with relative the scale is a factor on the current scale. */
    public void animateTo(long duration, org.oscim.core.c point, double scale, boolean relative) {
        org.oscim.core.e pos = map.h();
        pos.a(point);
        pos.a(relative ? pos.c * scale : scale);
        map.a(pos);
    }

    public void animateTo(long duration, org.oscim.core.e pos) {
        map.a(pos);
    }
}
