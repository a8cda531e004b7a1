/*
 * Provides the helpers that the other settings tests import statically, together with a test that
 * every header opens its own screen. start builds the preference activity and open points it
 * straight at one screen; click taps a preference's row and choose taps an item of the list dialog
 * on top. Each helper ends with idle, so dialogs, stored values and summaries are in place when
 * the caller asserts.
 */
package sollerix.lib.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import sollerix.lib.AppBase;
import sollerix.lib.authentication.ActivityAuthentication;

@RunWith(RobolectricTestRunner.class)
public class ActivityPreferenceTest {

    /** Runs the main looper until the background tasks it starts have finished and reported. */
    public static void idle() {
        // Three rounds, so a task started from the result of an earlier one is also awaited, up to
        // three levels deep.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // An empty task used only as a marker; SERIAL_EXECUTOR runs tasks one at a time in
            // order, so it completes only after every task queued ahead of it.
            FutureTask<Void> marker = new FutureTask<>(() -> null);
            AsyncTask.SERIAL_EXECUTOR.execute(marker); // runs after the tasks queued before it
            try {
                // The 30-second bound keeps a stuck task from hanging the test; a timeout or a
                // failed task becomes an AssertionError.
                marker.get(30, TimeUnit.SECONDS);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
        // A last drain delivers the results of tasks that finished in the final round.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static ActivityPreference start(Intent intent) {
        // setup takes the activity through create, start and resume, and idle lets its background
        // loading finish.
        ActivityPreference activity = Robolectric.buildActivity(ActivityPreference.class, intent).setup().get();
        idle();
        return activity;
    }

    /** The settings screen of one header, as the header starts it. */
    public static PreferenceFragment open(String fragment) {
        // EXTRA_SHOW_FRAGMENT with the full class name makes the activity show that screen
        // directly; the first fragment in the manager is returned as the screen.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityPreference.class)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, "sollerix.lib.settings." + fragment);
        return (PreferenceFragment) start(intent).getFragmentManager().getFragments().get(0);
    }

    /** Taps the row of a preference. */
    public static void click(PreferenceFragment fragment, String key) {
        Preference preference = fragment.findPreference(key);
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            // Matches by identity against the list items, which are the Preference objects
            // themselves; a key with no shown row clicks nothing.
            if (list.getItemAtPosition(i) == preference) {
                list.performItemClick(null, i, i);
            }
        }
        idle();
    }

    /** Picks an item of the list dialog on top. */
    public static void choose(int index) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, index, index);
        idle();
    }

    @Test
    public void eachHeaderOpensItsScreen() {
        AppBase.getConfig(); // as ActivityMain does at start
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityPreference.class);
        List<String> opened = new ArrayList<>();
        // The header count comes from a fresh activity, and each header is tapped on its own new
        // activity so the previous screen's fragment does not linger.
        for (int i = 0; i < start(intent).getListAdapter().getCount(); i++) {
            ActivityPreference activity = start(intent);
            activity.getListView().performItemClick(null, i, i);
            idle();
            // Records the class of the fragment the tap showed; the expected list below has five
            // screens.
            opened.add(activity.getFragmentManager().getFragments().get(0).getClass().getSimpleName());
        }
        // no account screen in an app without signs
        assertEquals("[PreferenceApp, PreferenceMap, PreferenceGps, PreferenceNavigation, PreferenceDatabase]",
                opened.toString());

        // the account screen of apps with signs: without an account it opens the login
        PreferenceFragment account = open("PreferenceAccount");
        // Opening the account screen directly shows it even though it is not among the headers
        // above.
        click(account, "edit_account");
        Intent login = shadowOf(account.getActivity()).getNextStartedActivity();
        assertEquals(ActivityAuthentication.class.getName(), login.getComponent().getClassName());
        // The login is told it was opened from the settings.
        assertTrue(login.getBooleanExtra("args_from_settings", false));
    }
}
