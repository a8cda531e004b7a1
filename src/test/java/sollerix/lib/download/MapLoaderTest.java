/*
 * Checks MapLoader.load on JSON written to temp files: what it returns, and what it leaves in
 * Preferences (adventure ids and boundary) and in the adventures table. The loads run in order on
 * shared state, and each later assertion relies on what the earlier loads stored. A body that is
 * not JSON and a missing file both give null.
 */
package sollerix.lib.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

import sollerix.lib.AppBase;
import sollerix.lib.settings.Preferences;

@RunWith(RobolectricTestRunner.class)
public class MapLoaderTest {

    private static File write(String json) throws Exception {
        File file = File.createTempFile("adventures", ".json");
        FileOutputStream out = new FileOutputStream(file);
        out.write(json.getBytes("UTF-8"));
        out.close();
        return file;
    }

    private static String adventure(int id) {
        // Builds one "id":{...} entry of the advs object, with a matching tn_id, an English name
        // and two three-number points.
        return "\"" + id + "\":{\"tn_id\":" + id + ",\"name_en\":\"A" + id + "\",\"points\":[[37.07,22.36,300],[37.08,22.37,400]]}";
    }

    @Test
    public void loadKeepsTheFileAdventuresAndItsExtent() throws Exception {
        AppBase.getConfig();
        Preferences preferences = Preferences.getInstance();
        MapLoader.MapLoadResult result = MapLoader.load(write("{\"extent\":{\"miny\":37.06,\"minx\":22.355,\"maxy\":37.085,\"maxx\":22.385},"
                + "\"advs\":{" + adventure(11) + "," + adventure(12) + ",\"x\":{\"tn_id\":0},\"y\":{\"name_en\":\"no id\"}}}"));
        assertEquals(2, result.getAdventures().size());
        assertEquals(37.085, result.getExtent().getMaxLatitude(), 1e-9);
        assertEquals(result.getExtent().toString(), preferences.getAdventureBoundary().toString());
        // Cloned before sorting, so the sort works on a copy whatever array the getter hands out.
        long[] ids = preferences.getAdventureIds().clone();
        java.util.Arrays.sort(ids);
        assertArrayEquals(new long[]{11, 12}, ids);
        assertEquals(2, AdventureDownloadTest.count("select count(*) from adventures"));

        // a newer file without adventure 11 drops it; one without an extent keeps the stored boundary
        result = MapLoader.load(write("{\"extent\":{\"miny\":0,\"minx\":22.0,\"maxy\":38.0,\"maxx\":23.0},\"advs\":{" + adventure(12) + "}}"));
        assertNull(result.getExtent());
        assertEquals(37.06, preferences.getAdventureBoundary().getMinLatitude(), 1e-9);
        assertArrayEquals(new long[]{12}, preferences.getAdventureIds());
        assertEquals(1, AdventureDownloadTest.count("select count(*) from adventures where tn_id = 12"));
        assertEquals(1, AdventureDownloadTest.count("select count(*) from adventures"));

        // no adventures in the file: the stored ones stay
        assertEquals(0, MapLoader.load(write("{\"advs\":{}}")).getAdventures().size());
        assertArrayEquals(new long[]{12}, preferences.getAdventureIds());

        // Non-JSON content yields null rather than an exception.
        assertNull(MapLoader.load(write("<html>Service unavailable</html>")));
        assertNull(MapLoader.load(new File("missing.json")));
    }
}
