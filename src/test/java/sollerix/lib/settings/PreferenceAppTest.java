/*
 * Changes the app language in its settings screen to Greek and back to the system language,
 * checking the stored setting, the default locale, the screen's resources, the active tile source,
 * the summary and the toast. The tile source follows the language: tn_gr for Greek, tn_en
 * otherwise.
 */
package sollerix.lib.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static sollerix.lib.settings.ActivityPreferenceTest.choose;
import static sollerix.lib.settings.ActivityPreferenceTest.click;
import static sollerix.lib.settings.ActivityPreferenceTest.open;

import android.preference.PreferenceFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

import sollerix.lib.AppBase;
import sollerix.lib.R;

@RunWith(RobolectricTestRunner.class)
public class PreferenceAppTest {

    @Test
    public void languageChangeRefreshesLocaleAndTileSource() {
        AppBase.getConfig(); // as ActivityMain does at start
        // The system language is captured before any change, so the last step can compare against
        // it.
        String system = Locale.getDefault().getLanguage();
        // Before any choice the English tiles are active.
        assertEquals("tn_en", Preferences.getActiveTileSource());
        PreferenceFragment screen = open("PreferenceApp");

        click(screen, "app_language");
        choose(2); // Greek
        assertEquals("el", Preferences.getInstance().getAppLanguage());
        // The choice reaches the JVM default locale and the fragment's own configuration, not only
        // the stored setting.
        assertEquals("el", Locale.getDefault().getLanguage());
        assertEquals("el", screen.getResources().getConfiguration().locale.getLanguage());
        assertEquals("tn_gr", Preferences.getActiveTileSource());
        // The summary ends with the Greek language name in the new locale's strings.
        assertTrue(screen.findPreference("app_language").getSummary().toString().endsWith(screen.getString(R.string.prefs_app_language_el)));
        assertEquals(screen.getString(R.string.prefs_app_language_message), ShadowToast.getTextOfLatestToast());

        // the system language comes back with its tiles
        click(screen, "app_language");
        // Index 0 returns to the system language, which brings back its locale and the English
        // tiles.
        choose(0);
        assertEquals(system, Locale.getDefault().getLanguage());
        assertEquals("tn_en", Preferences.getActiveTileSource());
    }
}
