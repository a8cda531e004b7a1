/*
 * Runs the database screen's backup, restore and optimize actions against the main database. A
 * track is inserted, archived under a typed name, deleted and restored, and the row count proves
 * the round trip; then optimize is run and must leave the data as it was. Restore stays disabled
 * until a backup file exists, so the screen is reopened after archiving.
 */
package sollerix.lib.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static sollerix.lib.settings.ActivityPreferenceTest.click;
import static sollerix.lib.settings.ActivityPreferenceTest.idle;
import static sollerix.lib.settings.ActivityPreferenceTest.open;

import android.app.AlertDialog;
import android.app.Dialog;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceFragment;
import android.widget.EditText;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.database.DatabaseManager;
import sollerix.lib.files.Storage;

@RunWith(RobolectricTestRunner.class)
public class PreferenceDatabaseTest {

    /**
     * Opens a writable handle for one statement and closes it again.
     */
    private static void execute(String sql) {
        SQLiteDatabase db = DatabaseManager.getMainWritable();
        db.execSQL(sql);
        db.close();
    }

    private static int count(String table) {
        SQLiteDatabase db = DatabaseManager.getMainReadable();
        // Counts the rows by running a full select and reading the cursor's size.
        int result = db.rawQuery("select * from " + table, null).getCount();
        db.close();
        return result;
    }

    @Test
    public void backupThenRestoreRoundTripsAndOptimizeRuns() {
        AppBase.getConfig(); // as ActivityMain does at start
        execute("insert into tracks (name) values ('Taygetos')");
        PreferenceFragment screen = open("PreferenceDatabase");
        // The backup directory is still empty, so restore starts disabled.
        assertFalse(screen.findPreference("pref_herrco_database_restore").isEnabled());

        click(screen, "pref_herrco_database_archive");
        AlertDialog name = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) name.findViewById(R.id.txtName)).setText("before.trip.zip");
        // The assertion below expects the typed before.trip.zip to be stored as before.zip, the
        // only file in the backup directory.
        name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("[before.zip]", Arrays.toString(new File(Storage.getBackupDirectory()).list()));

        execute("delete from tracks");
        // Reopened so the restore preference's enabled state is worked out again now that a backup
        // exists.
        screen = open("PreferenceDatabase");
        assertTrue(screen.findPreference("pref_herrco_database_restore").isEnabled());
        click(screen, "pref_herrco_database_restore");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        // Restoring runs in the background; the count waits for it.
        idle();
        // The track deleted after the backup is back, so the restore replaced the current data.
        assertEquals(1, count("tracks"));

        // optimizing runs its three steps and closes
        click(screen, "db_optimize");
        Dialog optimize = ShadowDialog.getLatestDialog();
        // The progress bar ends at 3, one step each, and the dialog is closed by the time click
        // returns.
        assertEquals(3, ((ProgressBar) optimize.findViewById(R.id.progress)).getProgress());
        assertFalse(optimize.isShowing());
        assertEquals(1, count("tracks"));
    }
}
