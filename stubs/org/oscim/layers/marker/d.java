// Stand-in for the VTM map library (org.oscim): ItemizedLayer / MarkerLayer (obfuscated name). Subclasses hold
// the items and do their own hit tests with MarkerSymbol.a(dx, dy).
package org.oscim.layers.marker;

public abstract class d extends org.oscim.layers.d {
    /** Called with the index of a hit item; true when the event was handled. */
    public interface a {
        boolean a(int index);
    }

    private final MarkerSymbol defaultMarker;
    /** The marker renderer. */
    protected final MarkerRenderer d_4;

    public d(org.oscim.map.b map, MarkerSymbol defaultMarker) {
        super(map);
        this.defaultMarker = defaultMarker;
        d_4 = new MarkerRenderer(this);
        c_3 = d_4;
    }

    /** Item at the index. */
    protected abstract b b(int index);

    /** Number of items. */
    public abstract int c_();

    /** Reads the items again after the list changed. */
    public void d() {
        d_4.populate(c_());
        d_4.a();
    }
}
