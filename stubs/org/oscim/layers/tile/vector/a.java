// Stand-in for the VTM map library (org.oscim): VectorTileLayer (obfuscated name). a(MapTile, buckets, element)
// runs the process hooks for each element a loaded tile holds.
package org.oscim.layers.tile.vector;

import org.oscim.layers.tile.MapTile;

public class a extends org.oscim.layers.tile.TileLayer {
    /** TileLoaderProcessHook: true when the element was handled. */
    public interface a_2 {
        boolean a(MapTile tile, org.oscim.renderer.bucket.g buckets, org.oscim.core.d element);
    }

    public a(org.oscim.map.b map, org.oscim.tiling.d tileSource) {
        super(map, tileSource);
    }

    /** Process hooks for a tile element; true when one handled it. */
    public boolean a(MapTile tile, org.oscim.renderer.bucket.g buckets, org.oscim.core.d element) {
        return false;
    }
}
