// Stand-in for the VTM map library (org.oscim): TileLayer, a layer that shows the tiles of a tile source.
// Nothing is drawn or loaded here; the layer keeps its source.
package org.oscim.layers.tile;

public abstract class TileLayer extends org.oscim.layers.d {
    protected final org.oscim.tiling.d tileSource;

    protected TileLayer(org.oscim.map.b map, org.oscim.tiling.d tileSource) {
        super(map);
        this.tileSource = tileSource;
    }
}
