package sollerix.lib.maps.providers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.core.Tile;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import sollerix.lib.AppBase;
import sollerix.lib.maps.map.MapCatalog;
import sollerix.lib.maps.map.source.TileSource;
import sollerix.lib.settings.Preferences;
import sollerix.testing.TestEnv;

/** The raster map's tiles: downloaded once into the map's tile store, then read from it; the download service's writer fills it too. */
@RunWith(RobolectricTestRunner.class)
public class TileStoreTest {

    @Test
    public void tilesAreReadFromAndWrittenToTheStore() throws Exception {
        TestEnv.servers();
        AppBase.getConfig();
        TileSource source = MapCatalog.getInstance().getTileSource(Preferences.getActiveTileSource());
        TileDataLoader loader = (TileDataLoader) source.createDataSource();
        File file = new File(Preferences.getActiveMapPath() + source.getCacheName());

        // a tile the store lacks is downloaded and kept
        Tile tile = new Tile(9209, 6372, (byte) 14);
        byte[] image = loader.query(tile);
        assertNotNull(image);
        assertArrayEquals(image, TileDataLoader.readAll(new TileDatabase(file).b(tile).a()));

        // what the download service writes, the map reads back from the store, not from the server
        byte[] written = {1, 2, 3};
        new MapTileWriter().store(written, 16, 16, 36837, 25489);
        assertArrayEquals(written, loader.query(new Tile(36837, 25489, (byte) 16)));
        // tiles deeper than the map's own zoom are not kept
        new MapTileWriter().store(written, 16, 17, 73674, 50978);
        assertNull(new TileDatabase(file).b(new Tile(73674, 50978, (byte) 17)));
    }
}
