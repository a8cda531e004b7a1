/*
 * Goes through every layer of every map in the catalogue and fetches one known tile through that
 * layer's callback. The bytes must match the stub server's file for that tile. A tile the server
 * lacks must throw an IOException whose message holds 404.
 */
package sollerix.lib.maps.providers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.core.Tile;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import sollerix.lib.AppBase;
import sollerix.lib.maps.map.MapCatalog;
import sollerix.lib.maps.map.source.MapSource;
import sollerix.lib.maps.map.source.TileSource;
import sollerix.testing.TestEnv;

@RunWith(RobolectricTestRunner.class)
public class TileDataCallbackTest {

    /** Every map the catalogue offers fetches its tiles from the replacement; a tile the server lacks throws. */
    @Test
    public void everyMapFetchesItsTilesThroughTheSetting() throws Exception {
        TestEnv.servers();
        AppBase.getConfig();
        // The expected bytes come straight from the stub server's data folder for zoom 14, column
        // 9209, row 6372.
        byte[] expected = Files.readAllBytes(Paths.get("stubs/sollerix/servers/data/tiles/14/9209/6372.png"));
        int maps = 0;
        for (MapSource source : MapCatalog.getInstance().getSources()) {
            for (TileSource layer : source.getLayers()) {
                Tile tile = new Tile(9209, 6372, (byte) 14);
                // Layers that give no URL for this tile are skipped and not counted.
                if (layer.getTileUrl(tile) == null) {
                    continue;
                }
                TileDataCallback callback = new TileDataCallback(layer);
                callback.request(tile, false);
                // The layer's cache name is the failure message, so a mismatch names the map.
                assertArrayEquals(layer.getCacheName(), expected, callback.getData());
                maps++;
                try {
                    // The stub has no zoom 3 tile, so this request must throw; reaching fail means
                    // it did not.
                    callback.request(new Tile(0, 0, (byte) 3), false);
                    fail(layer.getCacheName());
                } catch (IOException e) {
                    assertTrue(e.getMessage().contains("404"));
                }
            }
        }
        // At least three layers must have been fetched for the test to count.
        assertTrue(maps >= 3);
    }
}
