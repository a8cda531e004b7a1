/*
 * Raster tile source covering the whole globe. It builds each tile URL by replacing {Z}, {X}, {Y}
 * and {S} in a template given at construction, and marks its tiles as cacheable.
 */
package sollerix.lib.maps.map;

import sollerix.lib.Shared;
import sollerix.lib.maps.map.source.TileSource;

import android.content.Context;

import org.oscim.core.Tile;

public class WikimapTileSource extends TileSource {
    private String urlTemplate;

    public WikimapTileSource(Context context, String cacheName, String urlTemplate, int titleResId, int descriptionResId, int minZoom, int maxZoom, int maxNativeZoom) {
        // getTileUrl builds URLs from urlTemplate alone and never uses the base URL passed here.
        // The final 0 sets the minimum native zoom.
        super("http://tile.openstreetmap.org", "", minZoom, maxZoom, maxNativeZoom, 0);
        this.setCacheable(true);

        this.name = context.getString(titleResId);
        this.description = context.getString(descriptionResId);
        this.cacheName = cacheName;
        this.urlTemplate = urlTemplate;
    }

    @Override
    public String getTileUrl(Tile tile) {
        return this.urlTemplate.replace("{Z}", Integer.toString(tile.zoomLevel))
                .replace("{X}", Integer.toString(tile.tileX))
                .replace("{Y}", Integer.toString(tile.tileY))
                .replace("{S}", String.valueOf(tile.tileX % 4 + (tile.tileY % 4) * 4));
    }

    @Override
    public MapRegion[] getRegions() {
        return new MapRegion[] {
                MapRegion.Global
        };
    }

    @Override
    public Shared.MapType getMapType() {
        return Shared.MapType.Raster;
    }
}
