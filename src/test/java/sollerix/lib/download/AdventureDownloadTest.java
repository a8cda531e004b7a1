/*
 * Checks that opening the start screen against the test servers downloads the adventures and
 * installs them into the main database, the preferences and storage. Two helpers are shared with
 * other download tests: await idles the main looper in 100 ms slices and polls a condition for up
 * to a minute, and count returns the first column of the first row of a query on the main
 * database. The test waits for rows in htmlpois as the sign that installation went through. It
 * then checks counts, the stored boundary, each adventure's content, the started service and the
 * written files.
 */
package sollerix.lib.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;

import sollerix.adventures.peloponnese_region.AdventureServicePeloponneseRegion;
import sollerix.lib.activities.ActivityStart;
import sollerix.lib.database.DatabaseManager;
import sollerix.lib.files.Storage;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventureList;
import sollerix.lib.settings.Preferences;
import sollerix.testing.TestEnv;

@RunWith(RobolectricTestRunner.class)
public class AdventureDownloadTest {

    /** Idles the main looper until the condition holds, for at most a minute. */
    static boolean await(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // The deadline is wall-clock time because the work runs on other threads; the method
        // returns false if the condition never holds within 60 s.
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            if (condition.call()) {
                return true;
            }
            // The short sleep gives the worker threads time between idle slices.
            Thread.sleep(20);
        }
        return false;
    }

    /**
     * Opens a fresh readable database on each call and closes both the cursor and the database in
     * finally, also when reading the row fails.
     */
    static int count(String sql) {
        SQLiteDatabase db = DatabaseManager.getMainReadable();
        Cursor cursor = db.rawQuery(sql, null);
        try {
            cursor.moveToFirst();
            return cursor.getInt(0);
        } finally {
            cursor.close();
            db.close();
        }
    }

    @Test
    public void startScreenDownloadsAndInstallsTheAdventures() throws Exception {
        TestEnv.servers();
        Robolectric.buildActivity(ActivityStart.class).setup();
        assertTrue(await(() -> count("select count(*) from htmlpois") > 0));

        Preferences preferences = Preferences.getInstance();
        assertEquals(2, preferences.getAdventureIds().length);
        GeoBounds boundary = preferences.getAdventureBoundary();
        // The boundary stored in preferences spans the adventures; only the minimum latitude and
        // the maximum longitude are checked here.
        assertEquals(37.06, boundary.getMinLatitude(), 1e-9);
        assertEquals(22.385, boundary.getMaxLongitude(), 1e-9);
        assertEquals(2, count("select count(*) from adventures"));
        assertEquals(5, count("select count(*) from pois"));
        assertEquals(2, count("select count(*) from poi_group"));
        // each adventure with its route, steps and points of interest from the file
        int points = 0;
        int pois = 0;
        for (Adventure adventure : new AdventureList()) {
            points += adventure.getPoints().size();
            pois += adventure.getPois().size();
            // Every adventure must have a non-empty text for its first step.
            assertTrue(adventure.getStep(0).getText().length() > 0);
        }
        // The two adventures have 8 and 7 route points and 3 and 2 POIs; 3 + 2 gives the 5 rows
        // counted in pois.
        assertEquals(8 + 7, points);
        assertEquals(3 + 2, pois);
        // the adventure service runs once the adventures are in
        assertTrue(TileDownloadServiceTest.nextService(AdventureServicePeloponneseRegion.class) != null);
        // region data without its file list, the user manuals, and the photo the region data names
        String en = new String(java.nio.file.Files.readAllBytes(
                new File(Storage.getDataDirectory(), "peloponnese_region_demo_normal_en.dat").toPath()), "UTF-8");
        // The English region data is saved with its content, such as start_P1, but without the
        // dashed separator and the file list after it.
        assertTrue(en.contains("start_P1") && !en.contains("-----"));
        assertTrue(new File(Storage.getDownloadPath(), "user_manual_el.dat").length() > 0);
        // The photo named in the region data arrives later, so it is awaited separately.
        assertTrue(await(() -> Storage.getFile("mystras_castle.png").length() > 0));
    }
}
