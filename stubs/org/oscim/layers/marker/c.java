// Stand-in for the VTM map library (org.oscim): MarkerItem (obfuscated name).
package org.oscim.layers.marker;

public class c implements b {
    /** Title. */
    public final String b_3;
    /** Description. */
    public final String c;
    /** Point. */
    public org.oscim.core.c d;
    protected MarkerSymbol marker;

    public c(String title, String description, org.oscim.core.c point) {
        b_3 = title;
        c = description;
        d = point;
    }

    @Override
    public org.oscim.core.c a() {
        return d;
    }

    /** Title. */
    public String d() {
        return b_3;
    }

    @Override
    public MarkerSymbol h() {
        return marker;
    }

    public void a(MarkerSymbol marker) {
        this.marker = marker;
    }
}
