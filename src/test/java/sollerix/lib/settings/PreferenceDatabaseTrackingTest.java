/*
 * Starts a tracking session from the map and then checks that the database screen refuses to
 * optimize, archive or restore while it runs. The tracking service is bound and started and a GPS
 * fix is simulated before tracking starts from the map's menu. Each refusal is read as the message
 * of the dialog that the tap shows, and the backup directory is checked to be unchanged.
 */
package sollerix.lib.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sollerix.lib.settings.ActivityPreferenceTest.click;
import static sollerix.lib.settings.ActivityPreferenceTest.idle;
import static sollerix.lib.settings.ActivityPreferenceTest.open;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.files.Storage;
import sollerix.lib.tracking.Tracker;
import sollerix.testing.TestEnv;

@RunWith(RobolectricTestRunner.class)
public class PreferenceDatabaseTrackingTest {

    /**
     * Taps the preference and returns the trimmed message of the dialog it shows.
     */
    private static String refusal(PreferenceFragment screen, String key) {
        click(screen, key);
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString().trim();
    }

    @Test
    public void databaseJobsAreRefusedWhileTracking() throws Exception {
        TestEnv.servers();
        AppBase.getConfig(); // as ActivityMain does at start
        TestEnv.bindTrackingService().onStartCommand(new Intent(), 0, 1); // as Android does once the tracker starts it
        ActivityMap map = Robolectric.buildActivity(ActivityMap.class,
                new Intent(RuntimeEnvironment.getApplication(), ActivityMap.class)).setup().get();
        // Advancing the clock a second lets the map finish its delayed start work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The fix gives the map a location before tracking is started from its menu.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(37.08);
        fix.setLongitude(22.43);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) map.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        idle();
        shadowOf(map).clickMenuItem(R.id.action_tracking_start);
        idle();
        assertTrue(Tracker.hasActiveTracker());

        // A backup file exists so the restore row is enabled and its tap reaches the refusal.
        new File(Storage.getBackupDirectory(), "earlier.zip").createNewFile();
        PreferenceFragment screen = open("PreferenceDatabase");
        // Archive and restore share one message, and optimize has its own.
        String busy = screen.getString(R.string.msg_wait_db_tracking_restore);
        assertEquals(screen.getString(R.string.msg_wait_db_tracking), refusal(screen, "db_optimize"));
        assertEquals(busy, refusal(screen, "pref_herrco_database_archive"));
        assertEquals(busy, refusal(screen, "pref_herrco_database_restore"));
        // Only the earlier file is there, so the refused archive wrote nothing.
        assertEquals("[earlier.zip]", Arrays.toString(new File(Storage.getBackupDirectory()).list()));
    }
}
