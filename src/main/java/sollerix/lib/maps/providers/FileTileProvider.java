package sollerix.lib.maps.providers;

import java.io.File;
import java.io.IOException;

import org.oscim.core.Tile;

/**
 * Tiles read from a tile file (a tile store next to a map file). Nothing is downloaded.
 */
public class FileTileProvider implements org.oscim.tiling.c {
    private final TileDatabase store;

    public FileTileProvider(File file) {
        this.store = new TileDatabase(file);
    }

    /**
     * The tile's image, or null when the file lacks it.
     */
    public byte[] query(Tile tile) {
        org.oscim.tiling.a.a_2 reader = store.b(tile);
        if (reader != null) {
            try {
                return TileDataLoader.readAll(reader.a());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
