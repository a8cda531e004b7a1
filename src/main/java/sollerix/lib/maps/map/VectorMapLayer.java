package sollerix.lib.maps.map;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.maps.map.source.TileSource;

import android.content.Context;

import java.text.DateFormat;
import java.util.Date;

import org.oscim.core.Tile;

/**
 * A local mapsforge ".map" file. Its key (cache name) is the file name; its regions are those its
 * bounds overlap.
 */
public class VectorMapLayer extends TileSource {
    private final String path;
    private final org.oscim.core.a bounds;
    private final long date;

    public VectorMapLayer(Context context, String fileName, String path, org.oscim.core.a bounds, long date) {
        super(path, "map", 2, 20, 20, 2);
        this.name = fileName.endsWith(".map") ? fileName.substring(0, fileName.length() - ".map".length()) : fileName;
        this.cacheName = fileName;
        this.description = context.getString(R.string.label_vector);
        this.path = path;
        this.bounds = bounds;
        this.date = date;
    }

    public String getPath() {
        return path;
    }

    /**
     * Tiles are rendered from the file, not fetched.
     */
    @Override
    public String getTileUrl(Tile tile) {
        return null;
    }

    @Override
    public boolean isDownloadable() {
        return false;
    }

    /**
     * The creation date written in the file.
     */
    @Override
    public String getSubtitle() {
        return date > 0 ? DateFormat.getDateInstance().format(new Date(date)) : null;
    }

    @Override
    public MapRegion[] getRegions() {
        return bounds != null ? MapRegion.covering(bounds) : new MapRegion[] { MapRegion.Global };
    }

    @Override
    public Shared.MapType getMapType() {
        return Shared.MapType.MapsForge;
    }
}
