/*
 * Holds one lazily built catalog listing its map sources in a fixed order: the online raster
 * source, the wikimap source and, when vector maps are enabled, the vector source. getTileSource
 * searches every layer of every source by cache name. If that fails, it falls back to the app's
 * default map, then to the first layer of the first non-empty source, so it returns null only when
 * no source has any layer. OnlineSource lists HTTP tile layers that pass the app's map filter, and
 * OnlineTileSource fills a layer's URL template for each tile.
 */
package sollerix.lib.maps.map;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.maps.map.source.MapSource;
import sollerix.lib.maps.map.source.TileSource;
import sollerix.lib.maps.map.source.TileSourceList;

import android.content.Context;

import java.util.ArrayList;

import org.oscim.core.Tile;

/**
 * All map sources of the app. A map is looked up by its key, the cache name of its layer ("tn_gr",
 * "tn_en", "outdoors", "osm", "wiki_map" or a vector file name).
 */
public class MapCatalog {
    /**
     * Created on the first getInstance call from the app context; the synchronized getter keeps
     * two threads from building two catalogs.
     */
    private static MapCatalog instance;
    private final ArrayList<MapSource> sources = new ArrayList<>();

    private MapCatalog(Context context) {
        sources.add(new OnlineSource(context));
        sources.add(new WikimapSource(context));
        // isVectorEnabled is read once, when the single instance is built, so later changes do not
        // add or remove the vector source.
        if (VectorMapSource.isVectorEnabled()) {
            sources.add(new VectorMapSource(context));
        }
    }

    public static synchronized MapCatalog getInstance() {
        if (instance == null) {
            instance = new MapCatalog(AppBase.getAppContext());
        }
        return instance;
    }

    public Iterable<MapSource> getSources() {
        return sources;
    }

    /**
     * An unknown key (a deleted vector file, a map the filter removed) gives the app's default map,
     * else the first map there is.
     */
    public TileSource getTileSource(String key) {
        TileSource layer = find(key);
        if (layer == null) {
            layer = find(AppBase.getInstance().getTileSourceName());
        }
        // Runs only while no layer has been found; if the filter removed every online layer, the
        // first layer of the wikimap source is used.
        for (int i = 0; layer == null && i < sources.size(); i++) {
            TileSourceList layers = sources.get(i).getLayers();
            if (!layers.isEmpty()) {
                layer = layers.get(0);
            }
        }
        return layer;
    }

    private TileSource find(String key) {
        for (MapSource source : sources) {
            for (TileSource layer : source.getLayers()) {
                // Keys compare exactly and case-sensitively; the first match in source order wins,
                // so a duplicate key in a later source is never returned.
                if (layer.getCacheName().equals(key)) {
                    return layer;
                }
            }
        }
        return null;
    }

    /**
     * The raster maps served over HTTP. Each is present when the app's map filter accepts its key.
     */
    private static class OnlineSource extends MapSource {
        private final Context context;

        OnlineSource(Context context) {
            this.context = context;
        }

        @Override
        public String getName() {
            // The name is read from resources on each call rather than stored.
            return context.getString(R.string.map_online_name);
        }

        /**
         * Empty, so a layer's full name is its own name.
         */
        @Override
        public String getDisplayName() {
            return "";
        }

        @Override
        protected TileSourceList createLayers() {
            TileSourceList layers = new TileSourceList();
            // Each layer is built with its key, URL template, title and description resources,
            // region, and whether it may be downloaded.
            addLayer(layers, new OnlineTileSource(context, "tn_gr", "http://www.mapserver.example/tiles/tn_gr/{Z}/{X}/{Y}.png",
                    R.string.map_tn_gr, R.string.map_tn_gr_desc, MapRegion.Greece, true));
            addLayer(layers, new OnlineTileSource(context, "tn_en", "http://www.mapserver.example/tiles/tn_en/{Z}/{X}/{Y}.png",
                    R.string.map_tn_en, R.string.map_tn_en_desc, MapRegion.Greece, true));
            addLayer(layers, new OnlineTileSource(context, "outdoors", "http://www.mapserver.example/tiles/outdoors/{Z}/{X}/{Y}.png",
                    R.string.map_outdoors, R.string.map_outdoors_desc, MapRegion.France, true));
            // OpenStreetMap's tile policy forbids bulk downloads, so it is shown but never downloaded.
            addLayer(layers, new OnlineTileSource(context, "osm", "https://tile.openstreetmap.org/{Z}/{X}/{Y}.png",
                    R.string.map_osm, R.string.map_osm_desc, MapRegion.Global, false));
            return layers;
        }

        private void addLayer(TileSourceList layers, OnlineTileSource layer) {
            // A layer rejected here is also absent from find, so a lookup by its key falls back in
            // getTileSource.
            if (Shared.AppConfig.matchesMapFilter(layer.getCacheName())) {
                layers.add(layer);
            }
        }
    }

    private static class OnlineTileSource extends TileSource {
        private final String urlTemplate;
        private final MapRegion region;
        private final boolean downloadable;

        OnlineTileSource(Context context, String cacheName, String urlTemplate, int titleResId, int descriptionResId,
                         MapRegion region, boolean downloadable) {
            super(urlTemplate, "png", 2, 20, 18, 2);
            this.setCacheable(true);
            this.name = context.getString(titleResId);
            this.description = context.getString(descriptionResId);
            this.cacheName = cacheName;
            this.urlTemplate = urlTemplate;
            this.region = region;
            this.downloadable = downloadable;
        }

        @Override
        public String getTileUrl(Tile tile) {
            // Each placeholder is replaced as plain text: tile 12/2345/1567 turns
            // .../{Z}/{X}/{Y}.png into .../12/2345/1567.png.
            return urlTemplate.replace("{Z}", Integer.toString(tile.zoomLevel))
                    .replace("{X}", Integer.toString(tile.tileX))
                    .replace("{Y}", Integer.toString(tile.tileY));
        }

        @Override
        public boolean isDownloadable() {
            return downloadable;
        }

        @Override
        public MapRegion[] getRegions() {
            // A new one-element array is built on each call.
            return new MapRegion[] { region };
        }

        @Override
        public Shared.MapType getMapType() {
            return Shared.MapType.Raster;
        }
    }
}
