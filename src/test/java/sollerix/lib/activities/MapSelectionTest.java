/*
 * Two tests of the map's lifecycle around other work. The first opens the map, taps the drawer's
 * action_maps row, builds ActivitySelectMap from the pending for-result intent and picks the first
 * enabled entry whose source differs from the active one. It then feeds that result back into the
 * map, which must store the source and show its full name as the action-bar subtitle. The second
 * destroys the opened map and a second fresh instance, then idles so work still pending runs
 * against destroyed activities.
 */
package sollerix.lib.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import sollerix.lib.R;
import sollerix.lib.maps.data.list.RegionFilterItem;
import sollerix.lib.maps.map.MapCatalog;
import sollerix.lib.settings.Preferences;

/** The drawer's map choice: the selection screen hands back another source, and the map shows it. */
@RunWith(RobolectricTestRunner.class)
public class MapSelectionTest {

    @Test
    public void chosenMapSourceReplacesTheMap() throws Exception {
        ActivityMap map = MapScreen.open(null);
        String before = Preferences.getActiveTileSource();
        // The home item opens the drawer before its row is tapped.
        shadowOf(map).clickMenuItem(android.R.id.home);
        ListView drawer = (ListView) map.findViewById(R.id.list_slidermenu);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            if (drawer.getAdapter().getItemId(i) == R.id.action_maps) {
                drawer.performItemClick(null, i, R.id.action_maps);
            }
        }
        // The request is popped here so the same intent can both build the selection screen and be
        // matched by receiveResult.
        ShadowActivity.IntentForResult request = shadowOf(map).getNextStartedActivityForResult();

        // the selection screen: the first map that is not the current one
        Activity select = Robolectric.buildActivity(ActivitySelectMap.class, request.intent).setup().get();
        // The chosen entry must differ from before, or the later assertions could pass without the
        // map changing source.
        ListView list = (ListView) select.findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // isEnabled is checked first, so disabled rows never reach the RegionFilterItem cast.
            if (list.getAdapter().isEnabled(i) && !((RegionFilterItem) item).getSource().getCacheName().equals(before)) {
                list.performItemClick(null, i, i);
                break;
            }
        }
        Intent result = shadowOf(select).getResultIntent();
        String chosen = result.getStringExtra("MAP_SOURCE");
        assertNotEquals(before, chosen);

        // Hands the selection screen's code and intent back to the map as Android would on return.
        shadowOf(map).receiveResult(request.intent, shadowOf(select).getResultCode(), result);
        MapScreen.idle(500);
        assertEquals(chosen, Preferences.getActiveTileSource());
        assertEquals(MapCatalog.getInstance().getTileSource(chosen).getFullName(), map.getActionBar().getSubtitle());
    }

    /** A map closed as soon as it opens: its adventures, loaded on a worker, come back to no map. */
    @Test
    public void mapClosedWhileItsAdventuresLoad() throws Exception {
        MapScreen.open(null);
        MapScreen.controller.pause().stop().destroy();
        // A second instance started with no extras and closed right after setup.
        ActivityController<ActivityMap> closed = Robolectric.buildActivity(ActivityMap.class).setup();
        closed.pause().stop().destroy();
        // Two seconds of looper time let the adventures work finish and post back after both
        // activities are gone.
        MapScreen.idle(2000);
        // The test passes only if nothing threw during idling and the closed activity stays
        // destroyed.
        assertTrue(closed.get().isDestroyed());
    }
}
