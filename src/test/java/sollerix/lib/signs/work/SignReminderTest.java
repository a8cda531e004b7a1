/*
 * Checks the reminder to place signs while tracking. It starts the map, creates a project, starts
 * tracking, and then feeds location fixes through ProjectsTest.fix. Fixes sent while the
 * signReminder setting is off never vibrate. After the setting is switched on in the navigation
 * settings screen, the works control shows the distance towards the 50 m mark, and passing the
 * mark vibrates.
 */
package sollerix.lib.signs.work;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import sollerix.lib.R;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.settings.ActivityPreference;
import sollerix.lib.settings.PreferenceNavigation;
import sollerix.lib.signs.ProjectsTest;

/**
 * The reminder to place a sign while recording a track: off by default, switched on in the
 * navigation settings, it alerts on the map after the set distance.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ProjectsTest.SignsApp.class)
public class SignReminderTest {

    @Test
    public void alertsAfterTheSetDistanceOnlyWhenSwitchedOn() {
        ActivityMap map = ProjectsTest.startMap();
        ProjectsTest.newProject(map, "Trail");
        map.onOptionsItemSelected(new RoboMenuItem(R.id.action_tracking_start));
        Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        // The control is shown once tracking runs.
        TextView control = (TextView) map.findViewById(R.id.pathWorksControl);
        assertEquals(View.VISIBLE, control.getVisibility());

        // 0.0002 degrees of latitude are about 22 m: four steps pass the default 50 m
        double lat = 37.07;
        // Four steps of about 22 m each pass 50 m, yet nothing may happen while the reminder is
        // off.
        for (int i = 0; i < 4; i++) {
            ProjectsTest.fix(lat += 0.0002, 22.43);
        }
        // A null pattern means the vibrator was never asked to vibrate.
        assertNull(shadowOf(vibrator).getPattern());

        // EXTRA_SHOW_FRAGMENT opens the navigation settings page directly.
        Intent settings = new Intent(RuntimeEnvironment.getApplication(), ActivityPreference.class)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, PreferenceNavigation.class.getName());
        ActivityPreference screen = Robolectric.buildActivity(ActivityPreference.class, settings).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) screen.getFragmentManager().getFragments().get(0);
        ((CheckBoxPreference) fragment.findPreference("signReminder")).setChecked(true);

        for (int i = 0; i < 2; i++) {
            // Although two steps are taken, the control shows 22 m below: only the distance
            // between fixes received after switching on is counted. The first fix here sets the
            // start, and the second adds one step.
            ProjectsTest.fix(lat += 0.0002, 22.43);
        }
        // Advances the main looper two seconds so posted and delayed work runs before the
        // control's text is read.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // At 22 m of 50 m the mark is not reached yet, so there is still no vibration.
        assertEquals("Next mark: 22 m / 50 m", control.getText().toString());
        assertNull(shadowOf(vibrator).getPattern());
        for (int i = 0; i < 2; i++) {
            ProjectsTest.fix(lat += 0.0002, 22.43);
        }
        // The next two fixes add about 44 m, for roughly 66 m, which passes 50. The pattern
        // alternates off and on times in milliseconds: no delay, two 100 ms pulses with 85 ms
        // gaps, then 350 ms.
        assertArrayEquals(new long[]{0, 100, 85, 100, 85, 350}, shadowOf(vibrator).getPattern());
    }
}
