/*
 * Writes a database file with an older schema (writeVersion2) and zips it into the backup
 * directory as old.zip. It then restores that file through the database screen and checks that the
 * schema is the same as the live one captured before and that the old row is present. This proves
 * the restore upgrades what it loads.
 */
package sollerix.lib.settings.backup;

import static org.junit.Assert.assertEquals;
import static sollerix.lib.settings.ActivityPreferenceTest.click;
import static sollerix.lib.settings.ActivityPreferenceTest.idle;
import static sollerix.lib.settings.ActivityPreferenceTest.open;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Map;
import java.util.Set;

import sollerix.lib.AppBase;
import sollerix.lib.database.DatabaseManager;
import sollerix.lib.database.MainDatabaseTest;
import sollerix.lib.files.Storage;
import sollerix.lib.utils.DuplicateFilter;

@RunWith(RobolectricTestRunner.class)
public class RestoreDialogTest {

    @Test
    public void backupOfAnOlderVersionIsUpgradedWhenRestored() throws Exception {
        AppBase.getConfig(); // as ActivityMain does at start
        String path = DatabaseManager.getMainDb().getPath();
        // The current tables and columns, captured before the restore, serve as the reference.
        Map<String, Set<String>> current = MainDatabaseTest.schema(path);
        // The old copy takes the live database's file name but sits in its own folder under the
        // storage root, so writing it leaves the live file alone.
        File old = new File(Storage.getRootDirectory(), "old" + File.separator + new File(path).getName());
        old.getParentFile().mkdirs();
        MainDatabaseTest.writeVersion2(old);
        // Zips that single file into the backup directory, where the restore list finds it as its
        // first entry.
        new DuplicateFilter().zip(new String[] { old.getPath() }, Storage.getBackupDirectory() + File.separator + "old.zip");

        click(open("PreferenceDatabase"), "pref_herrco_database_restore");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        // The restore and its upgrade run in the background.
        idle();
        // the restored data is there, in the tables and columns of this version
        assertEquals(current, MainDatabaseTest.schema(path));
        assertEquals(1, DatabaseManager.getMainReadable().rawQuery("select * from tracks where name = 'old walk'", null).getCount());
    }
}
