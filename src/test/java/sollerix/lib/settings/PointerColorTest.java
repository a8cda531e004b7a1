/*
 * Opens the GPS settings screen directly and twice opens the pointer colour dialog, taps the same
 * colour swatch and closes the dialog with a different button. The positive pass must store the
 * swatch's colour and the neutral pass must store the default again, both read back from
 * Preferences. The passes share one activity, so the second starts from the colour the first
 * stored.
 */
package sollerix.lib.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sollerix.lib.AppBase;

@RunWith(RobolectricTestRunner.class)
public class PointerColorTest {

    /** The GPS settings' pointer colour: a colour picked in the colour dialog is stored, Reset restores the default. */
    @Test
    public void pickedThenReset() {
        // Loads the config as ActivityMain does at start, before the settings are built.
        AppBase.getConfig();
        ActivityPreference settings = Robolectric.buildActivity(ActivityPreference.class, new Intent(RuntimeEnvironment.getApplication(),
                ActivityPreference.class).putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, PreferenceGps.class.getName())).setup().get();
        Preference pointer = ((PreferenceFragment) settings.getFragmentManager().getFragments().get(0)).findPreference("gpsPointerColor");
        // Positive runs first so the neutral pass starts from a stored colour and its reset is
        // visible.
        for (int button : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL }) {
            // Calls the click listener directly instead of tapping a row; the dialog is then shown
            // by a fragment tagged PointerColor.
            pointer.getOnPreferenceClickListener().onPreferenceClick(pointer);
            shadowOf(Looper.getMainLooper()).idle();
            // Looked up by tag on every pass, since each click shows a new dialog fragment.
            AlertDialog picker = (AlertDialog) ((DialogFragment) settings.getFragmentManager().findFragmentByTag("PointerColor")).getDialog();
            ((ViewGroup) ((ViewGroup) shadowOf(picker).getView()).getChildAt(2)).getChildAt(0).performClick(); // red
            picker.getButton(button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // Positive expects 0xFFD50000, the tapped swatch; neutral expects -13421620, the value
            // Reset restores, even though the swatch was tapped again just before.
            assertEquals(button == AlertDialog.BUTTON_POSITIVE ? 0xFFD50000 : -13421620, Preferences.getInstance().getGpsPointerColor());
        }
    }
}
