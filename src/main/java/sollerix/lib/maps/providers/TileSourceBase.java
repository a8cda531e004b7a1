package sollerix.lib.maps.providers;

import org.oscim.core.Tile;

/**
 * A raster tile source: where its tiles come from and the zoom range it serves.
 */
public abstract class TileSourceBase extends org.oscim.tiling.d {
    /**
     * Options of a source's data loader.
     */
    public static class TileSourceOptions {
    }

    protected final String url;
    protected final String tileFormat;
    protected final int zoomMin;
    protected final int zoomMax;

    protected TileSourceBase(String url, String tileFormat, int zoomMin, int zoomMax) {
        this.url = url;
        this.tileFormat = tileFormat;
        this.zoomMin = zoomMin;
        this.zoomMax = zoomMax;
    }

    public abstract String getTileUrl(Tile tile);

    public abstract String getName();
}
