package sollerix.lib.download;

/**
 * A map tile in the download queue. It is also a map-library tile, so it can be requested as is.
 */
public class Tile extends org.oscim.core.Tile {

    public Tile(int x, int y, byte zoom) {
        super(x, y, zoom);
    }

    public int getX() {
        return tileX;
    }

    public int getY() {
        return tileY;
    }

    public int getZoom() {
        return zoomLevel;
    }
}
