package sollerix.lib.maps.providers;

import sollerix.lib.maps.map.source.TileSource;
import sollerix.lib.settings.Preferences;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.oscim.core.Tile;

/**
 * The data source of a raster map: a tile comes from the map's tile store, else it is downloaded
 * and, for a cacheable map, kept in the store.
 */
public class TileDataLoader implements org.oscim.tiling.c {
    private final TileSource source;
    private final TileDataCallback callback;
    private TileDatabase store;

    public TileDataLoader(TileSource source, TileSourceBase.TileSourceOptions options, TileDataCallback callback) {
        this.source = source;
        this.callback = callback;
    }

    /**
     * The tile's image, or null when the store lacks it and it cannot be downloaded. Only tiles
     * the offline filter allows are downloaded.
     */
    public byte[] query(Tile tile) {
        TileDatabase db = getStore();
        if (db != null) {
            org.oscim.tiling.a.a_2 reader = db.b(tile);
            if (reader != null) {
                try {
                    return readAll(reader.a());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!OfflineTileFilter.isTileAllowed(tile)) {
            return null;
        }
        byte[] data;
        try {
            callback.request(tile, true);
            data = callback.getData();
            callback.setBusy(true);
        } catch (IOException e) {
            return null;
        }
        if (data != null && db != null) {
            org.oscim.tiling.a.b writer = db.a(tile);
            if (writer != null) {
                try {
                    writer.a().write(data);
                    writer.a(true);
                } catch (IOException e) {
                    writer.a(false);
                }
            }
        }
        return data;
    }

    private synchronized TileDatabase getStore() {
        if (store == null && source.isCacheable()) {
            store = TileDatabase.create(new File(Preferences.getActiveMapPath() + source.getCacheName()));
        }
        return store;
    }

    static byte[] readAll(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(16384);
        byte[] buffer = new byte[4096];
        int n;
        while ((n = is.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        is.close();
        return out.toByteArray();
    }
}
