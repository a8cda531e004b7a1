/*
 * Opens the map through MapScreen and walks every row of the drawer's list adapter in order. The
 * DrawerSelectorItem row is driven through its spinner and checked against Preferences. Disabled
 * rows are skipped. Every other row is tapped, with the home menu item reopening the drawer before
 * each tap after the first. After each tap, settle drives the slide animation, the test asserts
 * the drawer closed, and it checks the next started intent against the screens table or, for
 * action_sollerix, against a view intent for play.google.com.
 */
package sollerix.lib.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

import sollerix.lib.R;
import sollerix.lib.drawer.DrawerSelectorItem;
import sollerix.lib.settings.ActivityPreference;
import sollerix.lib.settings.Preferences;
import sollerix.lib.tracking.TrackingActivity;

/** Each row of the map's drawer opens its screen, and the activity row stores the chosen activity. */
@RunWith(RobolectricTestRunner.class)
public class MapDrawerTest {

    @Test
    public void eachDrawerItemOpensItsScreen() throws Exception {
        ActivityMap map = MapScreen.open(null);
        // Maps each tappable row id to the class its intent must target. Favorites and nearme
        // share ActivityFavorites and differ only by the is_near extra checked further down. Help
        // and legend share ActivityStartInfo. action_sollerix has no entry because its intent is
        // checked by host instead.
        HashMap<Integer, String> screens = new HashMap<>();
        screens.put(R.id.action_data, ActivityData.class.getName());
        screens.put(R.id.action_favorites, ActivityFavorites.class.getName());
        screens.put(R.id.action_nearme, ActivityFavorites.class.getName());
        screens.put(R.id.action_maps, ActivitySelectMap.class.getName());
        screens.put(R.id.action_settings, ActivityPreference.class.getName());
        screens.put(R.id.action_help, ActivityStartInfo.class.getName());
        screens.put(R.id.action_legend, ActivityStartInfo.class.getName());

        DrawerLayout drawer = (DrawerLayout) map.findViewById(R.id.drawer_layout);
        View frame = map.findViewById(R.id.main_frame);
        ListView list = (ListView) map.findViewById(R.id.list_slidermenu);
        // at the first start the drawer shows itself
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(frame));
        // Counts the rows actually tapped. The first tap finds the drawer already open, and later
        // taps reopen it through home.
        int clicked = 0;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The adapter's id is both the click id and the key into screens, so rows must carry
            // their action ids as item ids.
            int id = (int) list.getAdapter().getItemId(i);
            if (list.getAdapter().getItem(i) instanceof DrawerSelectorItem) {
                // the activity type row: another choice in its drop-down is stored
                Spinner spinner = (Spinner) list.getAdapter().getView(i, null, list);
                // The assertion below ties spinner position 2 to ActivityType.values()[2], so the
                // spinner's rows must follow the enum's order and hold at least three entries.
                spinner.setSelection(2);
                // Gives the selection listener time to store the choice before Preferences is
                // read.
                MapScreen.idle(200);
                assertEquals(TrackingActivity.ActivityType.values()[2], Preferences.getInstance().getActivityType());
                continue;
            }
            if (!list.getAdapter().isEnabled(i)) {
                continue;
            }
            // the home button opens the drawer, a row's tap runs its action and closes it
            if (clicked > 0) {
                shadowOf(map).clickMenuItem(android.R.id.home);
                settle(drawer);
            }
            assertTrue(drawer.isDrawerOpen(frame));
            list.performItemClick(null, i, id);
            settle(drawer);
            assertFalse(drawer.isDrawerOpen(frame));
            // Pops the intent from the shadow's queue, so each row's check sees only the activity
            // its own tap started.
            Intent next = shadowOf(map).getNextStartedActivity();
            if (id == R.id.action_sollerix) {
                assertEquals(Intent.ACTION_VIEW, next.getAction());
                assertEquals("play.google.com", Uri.parse(next.getDataString()).getHost());
            } else {
                // The row's resource name is the failure message, so a mismatch names the row.
                assertEquals(map.getResources().getResourceName(id), screens.get(id), next.getComponent().getClassName());
            }
            // Rows without the extra read as false, so only nearme may set is_near to true.
            assertEquals(id == R.id.action_nearme, next.getBooleanExtra("is_near", false));
            clicked++;
        }
        // 8 is the number of enabled, non-selector rows; adding or removing a drawer row changes
        // it.
        assertEquals(8, clicked);
    }

    // the frames a device draws while the drawer slides
    private static void settle(DrawerLayout drawer) {
        // 40 rounds of computeScroll plus 100 ms of looper time give each slide 4 s to finish.
        for (int i = 0; i < 40; i++) {
            drawer.computeScroll();
            MapScreen.idle(100);
        }
    }
}
