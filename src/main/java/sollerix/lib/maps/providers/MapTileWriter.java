package sollerix.lib.maps.providers;

import sollerix.lib.maps.map.MapCatalog;
import sollerix.lib.maps.map.source.TileSource;
import sollerix.lib.settings.Preferences;

import java.io.File;
import java.io.IOException;

import org.oscim.core.Tile;

/**
 * Writes downloaded tiles into the tile store of the active map, the file named after the map's
 * key in the active map folder.
 */
public class MapTileWriter {
    private final TileDatabase store;

    public MapTileWriter() {
        TileSource source = MapCatalog.getInstance().getTileSource(Preferences.getActiveTileSource());
        store = TileDatabase.create(new File(Preferences.getActiveMapPath() + source.getCacheName()));
    }

    /**
     * Tiles above maxZoom, the map's highest native zoom, are not kept.
     */
    public void store(byte[] image, int maxZoom, int zoom, int x, int y) {
        if (zoom > maxZoom) {
            return;
        }
        org.oscim.tiling.a.b writer = store.a(new Tile(x, y, (byte) zoom));
        if (writer != null) {
            try {
                writer.a().write(image);
                writer.a(true);
            } catch (IOException e) {
                writer.a(false);
            }
        }
    }
}
