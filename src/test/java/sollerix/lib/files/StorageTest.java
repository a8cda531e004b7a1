/*
 * Checks that the app's set-up builds a folder layout where downloads, databases and backups each
 * sit in their own folder directly under the storage root. It also checks that the main database
 * file already exists. Only the set-up call and the storage getters are used.
 */
package sollerix.lib.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import sollerix.lib.AppBase;
import sollerix.testing.TestEnv;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    @Test
    public void theAdventuresDownloadAndTheDatabasesKeepToFoldersOfTheirOwn() {
        // The servers start before the config, so set-up has its endpoints.
        TestEnv.servers();
        // the app's set-up makes the folders and the main database
        AppBase.getConfig();
        File root = new File(Storage.getRootDirectory());
        File download = Storage.getFile("adventures");
        File database = new File(Storage.getDataDirectory(), "adventures");
        File backups = new File(Storage.getBackupDirectory());

        // Set-up must already have written the database file.
        assertTrue(database.isFile());
        // the start screen deletes the old download before fetching a new one
        assertNotEquals(database.getParentFile(), download.getParentFile());
        assertNotEquals(database.getParentFile(), backups);
        assertEquals(new File(Storage.getDownloadPath()), download.getParentFile());
        // Each of the three folders must exist and be a direct child of the root.
        for (File folder : new File[] {download.getParentFile(), database.getParentFile(), backups}) {
            assertEquals(root, folder.getParentFile());
            assertTrue(folder.isDirectory());
        }
    }
}
