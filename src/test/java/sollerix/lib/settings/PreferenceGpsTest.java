/*
 * Switches the unit system to imperial and then picks the second speed unit, checking the stored
 * values and how the summaries and the speed entries follow. The speed list depends on the unit
 * system: metric shows label_settings_speed_meters_k and imperial shows
 * label_settings_speed_imperial_k or label_settings_speed_imperial_m.
 */
package sollerix.lib.settings;

import static org.junit.Assert.assertEquals;
import static sollerix.lib.settings.ActivityPreferenceTest.choose;
import static sollerix.lib.settings.ActivityPreferenceTest.click;
import static sollerix.lib.settings.ActivityPreferenceTest.open;

import android.preference.ListPreference;
import android.preference.PreferenceFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sollerix.lib.AppBase;
import sollerix.lib.R;

@RunWith(RobolectricTestRunner.class)
public class PreferenceGpsTest {

    @Test
    public void unitSystemSwitchesTheSpeedUnits() {
        AppBase.getConfig(); // as ActivityMain does at start
        PreferenceFragment screen = open("PreferenceGps");
        ListPreference speed = (ListPreference) screen.findPreference("speedSystem");
        // With the defaults the speed summary shows the metric unit.
        assertEquals(screen.getString(R.string.label_settings_speed_meters_k), speed.getSummary());

        click(screen, "unitSystem");
        choose(1); // imperial
        assertEquals(1, Preferences.getInstance().getUnitSystem());
        // The unit system's summary uses the imperial interval label.
        assertEquals(screen.getString(R.string.label_settings_interval_imperial), screen.findPreference("unitSystem").getSummary());
        // Changing the unit system also rewrites the speed summary, without touching the speed
        // setting.
        assertEquals(screen.getString(R.string.label_settings_speed_imperial_k), speed.getSummary());

        click(screen, "speedSystem");
        // Index 1 of the speed list, which the next lines expect to be stored as 1.
        choose(1);
        assertEquals(1, Preferences.getInstance().getSpeedSystem());
        assertEquals(screen.getString(R.string.label_settings_speed_imperial_m), speed.getSummary());
        // The speed entries are rebuilt for imperial, and entry 1 is the text the summary shows.
        assertEquals(screen.getString(R.string.label_settings_speed_imperial_m), speed.getEntries()[1]);
    }
}
