/*
 * Opens the settings screen straight on its app page, clicks the about entry and follows the
 * started intent to ActivityAbout. The about page then has to show the app name and a version
 * text.
 */
package sollerix.lib.about;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sollerix.lib.R;
import sollerix.lib.settings.ActivityPreference;
import sollerix.lib.settings.PreferenceApp;
import sollerix.testing.TestEnv;

@RunWith(RobolectricTestRunner.class)
public class ActivityAboutTest {

    @Test
    public void aboutFromTheSettingsShowsNameAndVersion() {
        TestEnv.servers();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityPreference.class)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, PreferenceApp.class.getName());
        Activity settings = Robolectric.buildActivity(ActivityPreference.class, intent).setup().get();
        // The shown app page is the only fragment, hence index 0.
        PreferenceFragment app = (PreferenceFragment) settings.getFragmentManager().getFragments().get(0);
        Preference about = app.findPreference("app_about");
        // The click listener is called directly with the entry, as a tap on it would.
        about.getOnPreferenceClickListener().onPreferenceClick(about);

        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(ActivityAbout.class.getName(), next.getComponent().getClassName());
        Activity page = Robolectric.buildActivity(ActivityAbout.class, next).setup().get();
        assertEquals("Peloponnese Region", ((TextView) page.findViewById(R.id.txtAboutName)).getText().toString());
        String version = ((TextView) page.findViewById(R.id.txtAboutVersion)).getText().toString();
        // The version is checked for both numbers rather than an exact format, and the text is the
        // failure message.
        assertTrue(version, version.contains("3.4") && version.contains("25"));
    }
}
