/*
 * Exercises TileLevels, the walk over the tiles of a bounding box across zoom levels, using one
 * large area and one small area. Each test first turns DownloadStatus off, so no saved resume
 * point or completion flag from another test shifts the walk. drain pulls nextTile until null and
 * records "z/x/y" strings. tileOf computes the expected tile of a point with GeoMath, so the walk
 * can be checked at chosen coordinates.
 */
package sollerix.lib.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import sollerix.lib.AppBase;
import sollerix.lib.gps.geo.GeoMath;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.settings.Preferences;

@RunWith(RobolectricTestRunner.class)
public class TileLevelsTest {
    /**
     * Arguments run min latitude, min longitude, max latitude, max longitude, as the corner checks
     * with tileOf show.
     */
    private static final GeoBounds PELOPONNESE = new GeoBounds(36.5, 21.5, 38.3, 23.5);
    private static final GeoBounds MYSTRAS = new GeoBounds(37.06, 22.355, 37.085, 22.385);

    private static List<String> drain(TileLevels levels) {
        List<String> tiles = new ArrayList<>();
        for (Tile tile = levels.nextTile(); tile != null; tile = levels.nextTile()) {
            tiles.add(tile.getZoom() + "/" + tile.getX() + "/" + tile.getY());
        }
        return tiles;
    }

    private static String tileOf(int zoom, double lat, double lon) {
        return zoom + "/" + (int) GeoMath.tileX(zoom, lon) + "/" + (int) GeoMath.tileY(zoom, lat);
    }

    @Test
    public void levelsStopAtTheCapOfTheStartCommand() {
        AppBase.getConfig();
        DownloadStatus.setEnabled(false);
        DownloadStatus.load();
        // First takes whole levels while they stay under 1000 tiles
        TileLevels first = new TileLevels(PELOPONNESE, 0, TileLevels.StartCommand.First);
        // For the large area, the walk from zoom 0 stops at level 12 and is not complete, since
        // higher levels remain.
        assertEquals(12, first.getCurrentLevel());
        assertFalse(first.isComplete());
        List<String> tiles = drain(first);
        // Draining yields exactly getTotalSize tiles, each counted as loaded, so the percentage
        // reaches 100.
        assertEquals(first.getTotalSize(), tiles.size());
        assertEquals(first.getTotalSize(), first.getLoadedCount());
        assertEquals(100, first.getPercent());
        // The south-west corner at zoom 10 and the north-east corner at zoom 12 both belong to the
        // walk.
        assertTrue(tiles.contains(tileOf(10, 36.5, 21.5)) && tiles.contains(tileOf(12, 38.3, 23.5)));
        // No tile is produced twice.
        assertEquals(tiles.size(), new java.util.HashSet<>(tiles).size());
        // Full takes every level up to 18
        TileLevels full = new TileLevels(MYSTRAS, 10, TileLevels.StartCommand.Full);
        assertEquals(18, full.getCurrentLevel());
        assertTrue(full.isComplete());
        // The small area spans 763 tiles in all over zooms 10 to 18.
        assertEquals(763, full.getTotalSize());
        // Code 7 maps to First.
        assertEquals(TileLevels.StartCommand.First, TileLevels.StartCommand.fromCode(7));
    }

    @Test
    public void adventurePathIsMarkedOnTheLevelsAboveIncludingStraightLegs() throws Exception {
        AppBase.getConfig();
        DownloadStatus.setEnabled(false);
        DownloadStatus.load();
        // a leg due north, then one due east
        double[][] path = {{37.00, 22.00}, {37.05, 22.00}, {37.05, 22.05}};
        JSONObject json = new JSONObject().put("tn_id", 0).put("points",
                new org.json.JSONArray().put(new org.json.JSONArray(path[0])).put(new org.json.JSONArray(path[1])).put(new org.json.JSONArray(path[2])));
        // The adventure is built from JSON alone, with no database.
        Adventure adventure = new Adventure((SQLiteDatabase) null, json);
        TileLevels levels = new TileLevels(PELOPONNESE, 10, TileLevels.StartCommand.First);
        levels.markAdventure(adventure);
        assertTrue(levels.isComplete());
        List<String> tiles = drain(levels);
        assertEquals(levels.getTotalSize(), tiles.size());
        // Each of the three points, including the corner between the legs, has its tile on every
        // level from 13 to 18.
        for (int zoom = 13; zoom <= 18; zoom++) {
            for (double[] point : path) {
                assertTrue(zoom + " " + point[0], tiles.contains(tileOf(zoom, point[0], point[1])));
            }
        }
        // an 11 x 11 square around each point's tile, apart on level 18
        int level18 = 0;
        for (String tile : tiles) {
            level18 += tile.startsWith("18/") ? 1 : 0;
        }
        // Level 18 holds 3 × 121 = 363 tiles, so the three squares do not overlap there and the
        // legs add no tiles beyond them.
        assertEquals(3 * 121, level18);
    }

    @Test
    public void downloadResumesAfterTheSavedTile() {
        AppBase.getConfig();
        DownloadStatus.setEnabled(false);
        List<String> all = drain(new TileLevels(MYSTRAS, 10, TileLevels.StartCommand.Full));
        // The 101st tile (index 100) is saved as the resume point. After reset and load, a new
        // walk with the same arguments continues from index 101.
        String[] saved = all.get(100).split("/");
        DownloadStatus.save(Integer.parseInt(saved[0]), Integer.parseInt(saved[1]), Integer.parseInt(saved[2]));
        DownloadStatus.reset();
        DownloadStatus.load();
        TileLevels resumed = new TileLevels(MYSTRAS, 10, TileLevels.StartCommand.Full);
        assertEquals(all.subList(101, all.size()), drain(resumed));
        // Resuming partway does not set the status to enabled.
        assertFalse(DownloadStatus.isEnabled());

        // a saved tile outside the levels: the walk ends after the last level, which counts as complete
        DownloadStatus.save(18, 1, 1);
        assertNull(new TileLevels(MYSTRAS, 10, TileLevels.StartCommand.Full).nextTile());
        assertTrue(DownloadStatus.isEnabled());

        // complete until the app's version passes the one the map was completed with
        DownloadStatus.setEnabled(true);
        DownloadStatus.load();
        assertTrue(DownloadStatus.isEnabled());
        // The last field of this string holds the version; one below the current version code
        // makes the next load turn enabled off.
        Preferences.getInstance().setLastDownload("0,0,0,1," + (AppBase.getConfig().getVersionCode() - 1));
        DownloadStatus.load();
        assertFalse(DownloadStatus.isEnabled());
    }
}
