/*
 * Checks the map screen's folder and theme choices. Before any choice the tiles path is the maps
 * folder under the storage root; picking the last folder in the list moves it to the app's
 * internal files, and picking a theme stores that Themes value. Summaries and entries are checked
 * to follow each stored value.
 */
package sollerix.lib.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static sollerix.lib.settings.ActivityPreferenceTest.choose;
import static sollerix.lib.settings.ActivityPreferenceTest.click;
import static sollerix.lib.settings.ActivityPreferenceTest.open;

import android.preference.ListPreference;
import android.preference.PreferenceFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import sollerix.lib.AppBase;
import sollerix.lib.files.Storage;
import sollerix.lib.theme.Themes;

@RunWith(RobolectricTestRunner.class)
public class PreferenceMapTest {

    @Test
    public void mapFolderAndThemeReachPreferences() {
        AppBase.getConfig(); // as ActivityMain does at start
        // before the user picks a folder, tiles go to the app's storage
        String maps = Storage.getRootDirectory() + File.separator + "maps" + File.separator;
        assertEquals(maps, Preferences.getActiveMapPath());
        PreferenceFragment screen = open("PreferenceMap");
        assertTrue(screen.findPreference("map_path").getSummary().toString().endsWith(maps));

        // The folder values are read after the tap, once the list dialog is showing; the last
        // value is files/maps.
        click(screen, "map_path");
        CharSequence[] folders = ((ListPreference) screen.findPreference("map_path")).getEntryValues();
        String internal = new File(RuntimeEnvironment.getApplication().getFilesDir(), "maps") + File.separator;
        assertEquals(internal, folders[folders.length - 1]);
        choose(folders.length - 1);
        assertEquals(internal, Preferences.getActiveMapPath());
        assertTrue(screen.findPreference("map_path").getSummary().toString().endsWith(internal));

        click(screen, "vectorMapTheme");
        // Chosen by ordinal, since the list is in the order of the Themes enum.
        choose(Themes.NEWTRON.ordinal());
        assertEquals(Themes.NEWTRON, Preferences.getInstance().getVectorMapTheme());
        // The entry shown for the stored value is the theme's title.
        assertEquals(Themes.NEWTRON.getTitle(), String.valueOf(((ListPreference) screen.findPreference("vectorMapTheme")).getEntry()));
    }
}
