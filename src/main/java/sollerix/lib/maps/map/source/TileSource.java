/*
 * Base for tile sources. It adds a name, cache name, description, zoom and native-zoom bounds and
 * a cacheable flag on top of TileSourceBase. Subclasses supply each tile's URL, the regions
 * covered and the map type. Tile data is loaded through a fresh TileDataLoader bound to this
 * source, and the cache timestamp comes from the cache file's modification time.
 */
package sollerix.lib.maps.map.source;

import sollerix.lib.Shared;
import sollerix.lib.maps.map.MapRegion;
import sollerix.lib.maps.providers.TileDataCallback;
import sollerix.lib.maps.providers.TileDataLoader;
import sollerix.lib.maps.providers.TileSourceBase;
import sollerix.lib.settings.Preferences;
import sollerix.lib.utils.FileUtils;

import java.io.File;
import java.net.HttpURLConnection;

import org.oscim.core.Tile;

public abstract class TileSource extends TileSourceBase {
    protected String name;
    protected String cacheName;
    protected String description;
    /**
     * minNativeZoom defaults to 0 and maxNativeZoom to -1 until a constructor sets them.
     */
    private int minNativeZoom = 0;
    private int maxNativeZoom = -1;
    protected String attribution;
    private boolean cacheable = false;
    private long cacheTimestamp = -1;
    protected int minZoom;
    protected int maxZoom;

    /**
     * maxZoomLevel is stored as minZoom and maxAvailableZoomLevel as maxZoom. zoomLevel becomes
     * the maximum native zoom and tilePauseStep the minimum native zoom.
     */
    protected TileSource(String url, int maxZoomLevel, int maxAvailableZoomLevel, int zoomLevel, int tilePauseStep) {
        super(url, "", maxZoomLevel, maxAvailableZoomLevel);
        this.maxNativeZoom = zoomLevel;
        this.minNativeZoom = tilePauseStep;

        minZoom = maxZoomLevel;
        maxZoom = maxAvailableZoomLevel;
    }

    /**
     * For example, WikimapTileSource passes 6, 21, 21 and 0, which gives zoom 6 to 21 and native
     * zoom 0 to 21.
     */
    protected TileSource(String url, String sourceTileFormat, int sourceZoomLevelMin, int sourceZoomLevelMax, int sourceMaxZoomLevel, int sourceMinZoomLevel) {
        super(url, sourceTileFormat, sourceZoomLevelMin, sourceZoomLevelMax);
        this.maxNativeZoom = sourceMaxZoomLevel;
        this.minNativeZoom = sourceMinZoomLevel;

        minZoom = sourceZoomLevelMin;
        maxZoom = sourceZoomLevelMax;
    }

    @Override
    public abstract String getTileUrl(Tile tile);

    public void setAttribution(String attribution) {
        this.attribution = attribution;
    }

    /**
     * Hook for subclasses to adjust the HTTP connection. It does nothing here.
     */
    public void configureConnection(HttpURLConnection connection) {

    }

    protected void setCacheable(boolean cacheable) {
        this.cacheable = cacheable;
    }

    public abstract MapRegion[] getRegions();

    public abstract Shared.MapType getMapType();

    public boolean isDownloadable() {
        return true;
    }

    public String getSubtitle() {
        return null;
    }

    public long getCacheTimestamp() {
        return this.cacheTimestamp;
    }

    public boolean isOfflineAllowed() {
        return true;
    }

    /**
     * Skipped for MapsForge sources. Otherwise it reads the last-modified time of the file named
     * by the active map path joined directly to the cache name. On an exception the old value
     * stays, which is -1 at first.
     */
    public void updateCacheTimestamp() {
        if(getMapType() != Shared.MapType.MapsForge) {
            try {
                File file = new File(Preferences.getActiveMapPath() + getCacheName());
                this.cacheTimestamp = FileUtils.getLastModified(file);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public org.oscim.tiling.c createDataSource() {
        // Each call builds a new loader with default options and a callback bound to this source.
        TileDataLoader loader = new TileDataLoader(this, new TileSourceBase.TileSourceOptions(), new TileDataCallback(this));
        return loader;
    }

    @Override
    public String getName() {
        return this.name;
    }

    public String getFullName() {
        // For example, attribution "Wiki" and name "Map" give "Wiki Map". An empty attribution
        // gives just "Map" once trimmed.
        return (this.attribution + " " + this.name).trim();
    }

    public int getMinNativeZoom() {
        return this.minNativeZoom;
    }

    public int getMaxNativeZoom() {
        return this.maxNativeZoom;
    }

    public String getDescription() {
        return this.description;
    }

    public String getCacheName() {
        return this.cacheName;
    }

    public int getMaxZoom() {
        return maxZoom;
    }

    public int getMinZoom() {
        return minZoom;
    }

    public boolean isCacheable() {
        return cacheable;
    }
}
