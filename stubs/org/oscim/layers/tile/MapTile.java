// Stand-in for the VTM map library (org.oscim): a tile of a tile layer.
package org.oscim.layers.tile;

public class MapTile extends org.oscim.core.Tile {
    public MapTile(int tileX, int tileY, int zoomLevel) {
        super(tileX, tileY, (byte) zoomLevel);
    }
}
