/*
 * Drives MapDownloader end to end and checks the files and database it leaves behind. The run
 * helper turns the listener callback into a blocking boolean. The tests then inspect the pack file
 * on disk and the tiles table in the active map's SQLite tile store. The first test downloads a
 * pack and then unpacks it with checkExisting, so the download step must come first. The second
 * test writes hand-made packs to the same path and expects each to fail and be deleted, while
 * whole tiles read before the damage are kept.
 */
package sollerix.lib.download;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import sollerix.lib.AppBase;
import sollerix.lib.maps.map.MapCatalog;
import sollerix.lib.maps.map.source.TileSource;
import sollerix.lib.settings.Preferences;
import sollerix.testing.TestEnv;

@RunWith(RobolectricTestRunner.class)
public class MapDownloaderTest {

    /** Runs one step of the map pack job and returns whether it succeeded. */
    private static boolean run(TileSource source, boolean download) throws Exception {
        // The latch lets the test thread wait for onFinished, which may arrive on another thread;
        // the one-element array carries the result out of the anonymous listener, since a captured
        // local must be effectively final.
        final CountDownLatch done = new CountDownLatch(1);
        final boolean[] result = new boolean[1];
        MapDownloader.DownloadListener listener = new MapDownloader.DownloadListener() {
            @Override
            public void onStarted() {
            }

            @Override
            public void onProgress(long max, long current) {
            }

            @Override
            public void onFinished(boolean success) {
                result[0] = success;
                done.countDown();
            }
        };
        if (download) {
            new MapDownloader(source).download(listener);
        } else {
            new MapDownloader(source).checkExisting(listener);
        }
        // Fails the test if onFinished does not come within 20 seconds, rather than returning a
        // default false.
        assertTrue(done.await(20, TimeUnit.SECONDS));
        return result[0];
    }

    private static List<String> storedTiles(TileSource source) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(Preferences.getActiveMapPath() + source.getCacheName(), null, SQLiteDatabase.OPEN_READONLY);
        List<String> tiles = new ArrayList<>();
        // Only rows whose first four image bytes hex-encode to the fixed signature are listed,
        // each as a "z/x/y" string ordered by zoom, column and row.
        Cursor cursor = db.rawQuery("select z, x, y from tiles where hex(substr(image, 1, 4)) = '89504E47' order by z, x, y", null);
        while (cursor.moveToNext()) {
            tiles.add(cursor.getInt(0) + "/" + cursor.getInt(1) + "/" + cursor.getInt(2));
        }
        cursor.close();
        db.close();
        return tiles;
    }

    private static File pack(TileSource source) {
        // The pack sits in the active map folder and is named after the source's maximum native
        // zoom; for example, max zoom 14 gives "_14.map".
        return new File(Preferences.getActiveMapPath() + File.separator + "_" + source.getMaxNativeZoom() + ".map");
    }

    @Test
    public void mapPackIsDownloadedAndUnpackedIntoTheTileStore() throws Exception {
        TestEnv.servers();
        AppBase.getConfig();
        TileSource source = MapCatalog.getInstance().getTileSource(Preferences.getActiveTileSource());
        assertTrue(run(source, true));
        // After the download step the pack is on disk and non-empty; the unpack step then consumes
        // it, so it no longer exists afterwards.
        assertTrue(pack(source).length() > 0);
        assertTrue(run(source, false));
        assertFalse(pack(source).exists());

        // every tile of the server's folder, at its own zoom, column and row
        assertTrue(storedTiles(source).containsAll(Arrays.asList("10/575/398", "12/2302/1593",
                "14/9209/6372", "14/9209/6373", "14/9210/6372", "14/9210/6373")));
    }

    @Test
    public void brokenPacksFailAndAreRemoved() throws Exception {
        AppBase.getConfig();
        TileSource source = MapCatalog.getInstance().getTileSource(Preferences.getActiveTileSource());
        File file = pack(source);
        file.getParentFile().mkdirs();
        // a header longer than the file
        DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
        // The file holds only these 8 bytes, so what the two ints announce cannot be read;
        // checkExisting must report failure and delete the file.
        out.writeInt(100);
        out.writeInt(1000);
        out.close();
        assertFalse(run(source, false));
        assertFalse(file.exists());

        // one whole tile, then one cut short: the first is kept
        byte[] png = new byte[600];
        out = new DataOutputStream(new FileOutputStream(file));
        // As written here: two header ints (0 and 1) and one byte, then for each tile four ints,
        // namely row, column, zoom and length, followed by the image bytes; the assertions below
        // read them back as zoom 13, column 4605.
        out.writeInt(0);
        out.writeInt(1);
        out.write('h');
        for (int row = 3186; row <= 3187; row++) {
            out.writeInt(row);
            out.writeInt(4605);
            out.writeInt(13);
            // The declared length is 600 for row 3186 and 601 for row 3187, but 600 bytes are
            // written each time, so the second record ends one byte short.
            out.writeInt(png.length + row - 3186);
            out.write(png);
        }
        out.close();
        assertFalse(run(source, false));
        assertFalse(file.exists());
        List<String> stored = storedTiles(source);
        assertTrue(stored.contains("13/4605/3186"));
        assertFalse(stored.contains("13/4605/3187"));
    }
}
