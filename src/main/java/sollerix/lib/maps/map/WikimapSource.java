/*
 * Offers Wikimapia tiles as a map source. createLayers adds one raster tile source when the app's
 * map filter matches "wiki_map" and otherwise returns an empty list.
 */
package sollerix.lib.maps.map;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.maps.map.source.MapSource;
import sollerix.lib.maps.map.source.TileSourceList;

import android.content.Context;

public class WikimapSource extends MapSource {
    private String name;
    private String displayName;

    public WikimapSource(Context context) {
        this.name = context.getString(R.string.map_wikimap_name);
        // Because getDisplayName is overridden to return this, MapSource.getLayers sets an empty
        // attribution on every layer.
        this.displayName = "";
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public String getDisplayName() {
        return this.displayName;
    }

    @Override
    protected TileSourceList createLayers() {
        TileSourceList provider = new TileSourceList();

        Context context = AppBase.getAppContext();
        if(Shared.AppConfig.matchesMapFilter("wiki_map")) {
            // Allows zoom 6 to 21, and 21 is also the highest native zoom.
            // WikimapTileSource.getTileUrl fills in the {S}, {X}, {Y} and {Z} placeholders.
            provider.add(new WikimapTileSource(context, "wiki_map", "http://i{S}.wikimapia.org/?x={X}&y={Y}&zoom={Z}&type=map&lng=14",
                    R.string.map_wikimap, R.string.map_wikimap_desc, 6, 21, 21));
        }

        return provider;
    }
}
