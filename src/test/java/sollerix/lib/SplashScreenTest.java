/*
 * Checks the start path taken when the "gotoMap" preference is on. ActivityMain starts the
 * SplashScreen service and ActivityMap, and the splash adds exactly one window over the launch.
 * After the map has been set up and the main looper runs, the splash service is stopped.
 * Destroying it removes its window, and ActivityMain finishes.
 */
package sollerix.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;
import java.util.concurrent.TimeUnit;

import sollerix.adventures.peloponnese_region.ActivityMain;
import sollerix.lib.activities.ActivityMap;
import sollerix.testing.TestEnv;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

    /**
     * Robolectric's window manager shadow records every view added as a window, so its size counts
     * overlays such as the splash.
     */
    private static List<View> windows(Context context) {
        return ((ShadowWindowManagerImpl) Shadow.extract(context.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    @Test
    public void withOpenTheMapAtStartTheSplashCoversTheLaunchUntilTheMapHasDrawn() throws Exception {
        TestEnv.servers();
        TestEnv.bindTrackingService();
        Application app = RuntimeEnvironment.getApplication();
        // commit() writes at once, so ActivityMain reads true when it is created just below.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("gotoMap", true).commit();

        Activity main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        Intent splash = shadowOf(app).getNextStartedService();
        assertEquals(SplashScreen.class.getName(), splash.getComponent().getClassName());
        Intent map = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityMap.class.getName(), map.getComponent().getClassName());
        // the map is the first screen, so it asks before the app is left
        assertFalse(AppBase.isStarted());

        // The count taken before the splash starts gives the index of the window it adds.
        int before = windows(app).size();
        ServiceController<SplashScreen> service = Robolectric.buildService(SplashScreen.class, splash).create().startCommand(0, 1);
        assertEquals(before + 1, windows(app).size());
        View splashWindow = windows(app).get(before);

        Robolectric.buildActivity(ActivityMap.class, map).setup();
        Intent stopped = null;
        // Up to 100 rounds of 100 ms of main-looper time (10 s in all) are run, stopping as soon
        // as a service stop is recorded.
        for (int i = 0; i < 100 && stopped == null; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            stopped = shadowOf(app).getNextStoppedService();
        }
        assertEquals(SplashScreen.class.getName(), stopped.getComponent().getClassName());
        // destroy() runs onDestroy, which has to take the splash window down for the next check to
        // hold.
        service.destroy();
        assertFalse(windows(app).contains(splashWindow));
        // ActivityMain hands over to the map and finishes instead of staying under it.
        assertTrue(main.isFinishing());
    }
}
