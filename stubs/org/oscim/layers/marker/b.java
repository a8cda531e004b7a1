// Stand-in for the VTM map library (org.oscim): MarkerInterface (obfuscated name).
package org.oscim.layers.marker;

public interface b {
    /** The symbol, or null for the layer's default. */
    MarkerSymbol h();

    /** The point. */
    org.oscim.core.c a();
}
