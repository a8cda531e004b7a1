/*
 * Checks the startup help overlay that ActivityMap starts as the StartupScreen service. With "show
 * at start" checked, the overlay appears; unchecking it and tapping the activities tile opens
 * ActivityAdventures, removes the overlay and saves the preference. After a new session is
 * simulated, opening the map again no longer starts the overlay.
 */
package sollerix.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;
import java.util.concurrent.TimeUnit;

import sollerix.lib.activities.ActivityAdventures;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.settings.Preferences;
import sollerix.testing.TestEnv;

@RunWith(RobolectricTestRunner.class)
public class StartupScreenTest {

    /**
     * Robolectric's shadow window manager lists the views added as windows, including the overlay.
     */
    private static List<View> windows(Context context) {
        return ((ShadowWindowManagerImpl) Shadow.extract(context.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    /** Opens the map and returns the startup overlay it started, or null. */
    private static Intent openMap(Application app) {
        Robolectric.buildActivity(ActivityMap.class, new Intent(app, ActivityMap.class)).setup();
        // One second of main-looper time lets a delayed start of the overlay happen before the
        // started services are read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Intent service;
        // The queue of started services is drained and other services are skipped, so the result
        // is the first StartupScreen intent or null when none was started.
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            if (service.getComponent().getClassName().equals(StartupScreen.class.getName())) {
                return service;
            }
        }
        return null;
    }

    @Test
    public void theMapShowsTheStartupHelpUntilShowAtStartIsUnchecked() {
        TestEnv.servers();
        TestEnv.bindTrackingService();
        Application app = RuntimeEnvironment.getApplication();
        Intent startup = openMap(app);
        ActivityMap map = ActivityMap.getInstance();

        // The overlay is started from the very intent the map sent.
        Robolectric.buildService(StartupScreen.class, startup).create().startCommand(0, 1);
        List<View> windows = windows(app);
        // The overlay's view is the window added last.
        View overlay = windows.get(windows.size() - 1);
        CheckBox showAtStart = (CheckBox) overlay.findViewById(R.id.chkStartup);
        assertTrue(showAtStart.isChecked());
        showAtStart.setChecked(false);
        overlay.findViewById(R.id.frameActivities).performClick();
        assertEquals(ActivityAdventures.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
        assertFalse(windows(app).contains(overlay));
        // The unchecked box was saved to Preferences when the overlay closed.
        assertFalse(Preferences.getInstance().isShowStartUp());

        // a new session (the start screen left) with "show at start" off
        AppBase.getInstance().scheduleClearCaches();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertNull(openMap(app));
    }
}
