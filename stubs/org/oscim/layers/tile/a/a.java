// Stand-in for the VTM map library (org.oscim): BitmapTileLayer (obfuscated name).
package org.oscim.layers.tile.a;

public class a extends org.oscim.layers.tile.TileLayer {
    private int loaders = 1;

    public a(org.oscim.map.b map, org.oscim.tiling.d tileSource) {
        super(map, tileSource);
    }

    /** Sets the number of tile loaders. */
    public void a(int numLoaders) {
        loaders = Math.max(1, numLoaders);
    }
}
