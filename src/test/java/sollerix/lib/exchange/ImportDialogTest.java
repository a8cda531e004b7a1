/*
 * Opens ActivityMap with a GPX file path in the FILE_OPEN extra, then checks that the import lands
 * in the main database and moves the map to the imported data. Preferences are set first so the
 * map starts without downloading anything. The test pumps the main looper until the IMPORTDATA
 * fragment appears, then waits for it to go. Finally it reads back the tracks, trackpoints and
 * wpoints tables.
 */
package sollerix.lib.exchange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import sollerix.lib.AppBase;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.activities.MapScreen;
import sollerix.lib.database.DatabaseManager;
import sollerix.lib.settings.Preferences;
import sollerix.testing.TestEnv;

@RunWith(RobolectricTestRunner.class)
public class ImportDialogTest {

    /**
     * Three track points climb 50 m, then drop 30 m, at 2 and 5 minutes after the first; the
     * waypoint's elevation is 410.6.
     */
    static final String GPX = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<gpx xmlns=\"http://www.topografix.com/GPX/1/1\" version=\"1.1\" creator=\"test\">\n"
            + "<wpt lat=\"37.08\" lon=\"22.37\"><ele>410.6</ele><name>Gate</name><desc>main gate</desc></wpt>\n"
            + "<trk><name>Castle loop</name><trkseg>\n"
            + "<trkpt lat=\"37.0800\" lon=\"22.3660\"><ele>400</ele><time>2023-05-01T08:00:00Z</time></trkpt>\n"
            + "<trkpt lat=\"37.0810\" lon=\"22.3660\"><ele>450</ele><time>2023-05-01T08:02:00Z</time></trkpt>\n"
            + "<trkpt lat=\"37.0810\" lon=\"22.3680\"><ele>420</ele><time>2023-05-01T08:05:00Z</time></trkpt>\n"
            + "</trkseg></trk></gpx>\n";

    @Test
    public void gpxFileOpenedOnTheMapIsImported() throws Exception {
        TestEnv.servers();
        TestEnv.bindTrackingService();
        // the app was used before: the adventures and this version stored, so the map downloads nothing, and the map's
        // centre saved, so it moves only to the import
        MapScreen.loadAdventures();
        Preferences.setAppVersion(AppBase.getConfig().getVersionCode());
        Preferences.setMapPosition(new org.oscim.core.e().a(37.07, 22.37).a(10000.0));
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "castle.gpx");
        Files.write(file.toPath(), GPX.getBytes("UTF-8"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityMap.class);
        intent.putExtra("FILE_OPEN", file.getAbsolutePath());
        ActivityMap map = Robolectric.buildActivity(ActivityMap.class, intent).setup().get();
        // the map reads its arguments after 750 ms; the import then runs in the background
        for (int i = 0; i < 300 && map.getFragmentManager().findFragmentByTag("IMPORTDATA") == null; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        // The import runs off the main thread, so real sleeps are needed; each pass then runs
        // queued main-looper tasks until the fragment is removed.
        for (int i = 0; i < 300 && map.getFragmentManager().findFragmentByTag("IMPORTDATA") != null; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        // Two more seconds of looper time let the main-thread work queued after the import run.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // the map shows the imported track and waypoint
        assertEquals(37.0805, map.getMap().h().g(), 1e-6);
        assertEquals(22.368, map.getMap().h().h(), 1e-6);
        Cursor track = DatabaseManager.getMainReadable().rawQuery(
                "select _id, name, duration, alt_asc, alt_desc, points_count from tracks", null);
        assertEquals(1, track.getCount());
        track.moveToFirst();
        assertEquals("Castle loop", track.getString(1));
        // Duration is 300 s from first to last time; ascent is 50 (400 to 450) and descent is 30
        // (450 to 420).
        assertEquals(300, track.getLong(2));
        assertEquals(50, track.getDouble(3), 0.01);
        assertEquals(30, track.getDouble(4), 0.01);
        Cursor points = DatabaseManager.getMainReadable().rawQuery("select lat, lon, alt, time from trackpoints"
                + " where track_id = ? order by _id", new String[]{track.getString(0)});
        assertEquals(3, points.getCount());
        points.moveToLast();
        assertEquals(22.368, points.getDouble(1), 1e-9);
        assertEquals(420, points.getDouble(2), 1e-9);
        // The last point's time in milliseconds is 300000 after the first point's.
        assertEquals(1682928300000L, points.getLong(3));
        Cursor point = DatabaseManager.getMainReadable().rawQuery("select name, comment, lat, alt from wpoints", null);
        assertTrue(point.moveToFirst());
        assertEquals("Gate", point.getString(0));
        assertEquals("main gate", point.getString(1));
        // The elevation of 410.6 is read with getInt, which gives 410.
        assertEquals(410, point.getInt(3));
    }
}
