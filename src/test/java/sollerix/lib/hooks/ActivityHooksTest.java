/*
 * Checks how back presses on start screens close screens opened later. Two start screens are
 * opened and then a POI screen. Back on the older start screen closes only that screen. Back on
 * the latest one closes it and the POI screen behind it.
 */
package sollerix.lib.hooks;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sollerix.lib.activities.ActivityLinkPoi;
import sollerix.lib.activities.ActivityStart;
import sollerix.testing.TestEnv;

@RunWith(RobolectricTestRunner.class)
public class ActivityHooksTest {

    /**
     * Opens the POI screen with an id and its latitude and longitude as extras.
     */
    private static Activity openPoi() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityLinkPoi.class)
                .putExtra("poi_id", "P1").putExtra("args_lat", 37.08).putExtra("args_lng", 22.37);
        return Robolectric.buildActivity(ActivityLinkPoi.class, intent).setup().get();
    }

    @Test
    public void leavingTheLatestStartScreenClosesTheScreensOpenedBehindIt() {
        TestEnv.servers();
        ActivityStart older = Robolectric.buildActivity(ActivityStart.class).setup().get();
        ActivityStart start = Robolectric.buildActivity(ActivityStart.class).setup().get();
        Activity poi = openPoi();

        // The older start screen closes alone; the POI screen stays open.
        older.onBackPressed();
        assertTrue(older.isFinishing());
        assertFalse(poi.isFinishing());

        // Leaving the latest start screen also finishes the POI screen.
        start.onBackPressed();
        assertTrue(start.isFinishing());
        assertTrue(poi.isFinishing());
    }
}
