// Stand-in for the VTM map library (org.oscim): Layer (obfuscated name), the base of map layers.
package org.oscim.layers;

public abstract class d {
    /** The map. */
    protected final org.oscim.map.b b_3;
    /** The layer's renderer (nothing is drawn in this stand-in). */
    protected org.oscim.renderer.g c_3;
    private boolean enabled = true;

    public d(org.oscim.map.b map) {
        b_3 = map;
    }

    /** Enables or disables the layer. */
    public void a(boolean enabled) {
        this.enabled = enabled;
    }

    /** True while enabled. */
    public boolean g() {
        return enabled;
    }

    /** Called when the layer is removed from the map. */
    public void d_() {
    }

    public org.oscim.map.b getMap() {
        return b_3;
    }
}
