package sollerix.lib.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sollerix.lib.activities.ActivityAdventuresTest.*;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import sollerix.lib.R;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.maps.data.list.ListEntry;

/**
 * Tests the POI and favourites lists, with the demo adventures loaded. It opens ActivityFavorites
 * near a position, then as the favourites of the start screen, then ActivityPois with no position
 * and after a GPS fix. Row menus, clicks and the database are checked at each step.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityFavoritesTest {

    /**
     * A fresh row view is built from the adapter, so clicks on it run the adapter's listeners.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static String name(ListView list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.txtName)).getText().toString();
    }

    /** Picks an entry of a POI row's menu. */
    private static void poiMenu(ListView list, int position, int action) {
        row(list, position).findViewById(R.id.imgMenu).performClick();
        // The popup's listener is called directly with a menu item that carries only the action
        // id.
        shadowOf(ShadowPopupMenu.getLatestPopupMenu()).getOnMenuItemClickListener().onMenuItemClick(new RoboMenuItem(action));
    }

    /**
     * Near a POI (as its page opens the list), then the favourites as the start screen opens them;
     * then every POI as the start menu opens them, nearest first once the GPS has a position.
     */
    @Test
    public void nearMeFavoritesAndPois() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        load(demo());

        ActivityFavorites near = open(ActivityFavorites.class, new Intent()
                .putExtra("is_near", true).putExtra("latitude", 37.066).putExtra("longitude", 22.3592), null);
        assertEquals("Near me", near.getActionBar().getTitle().toString());
        ListView list = (ListView) near.findViewById(R.id.list);
        assertEquals(6, list.getAdapter().getCount()); // header and the five POIs
        assertEquals("Parori Gorge", name(list, 1));
        assertEquals("Nea Mystras", name(list, 5)); // farthest
        Poi gorge = (Poi) ((ListEntry) list.getAdapter().getItem(1)).getItem();

        list.performItemClick(null, 1, 0);
        // A click on a POI row opens its link page with the POI's id.
        assertEquals(gorge.getId(), next(near, ActivityLinkPoi.class).getLongExtra("args_id", 0));
        poiMenu(list, 1, R.id.action_favorites_add);
        // Gorge is the POI stored as P4, and the add action marks it a favourite in the pois
        // table.
        assertEquals("1;", query("select favorite from pois where tn_id = 'P4'"));
        poiMenu(list, 1, R.id.action_location_center);
        // Centring on the map starts ActivityMap with the POI's id and finishes the list.
        assertEquals(gorge.getId(), next(near, ActivityMap.class).getLongExtra("ADVENTURES_POI", 0));
        assertTrue(near.isFinishing());

        // Adventure 1002 becomes a favourite through the star on its details page.
        open(ActivityAdventureDetails.class, new Intent().putExtra("adventure_id", 1002L), null)
                .findViewById(R.id.imgFavorite).performClick();
        ActivityFavorites favorites = open(ActivityFavorites.class, new Intent().putExtra("start_from_start", true), null);
        assertEquals("Favorites", favorites.getActionBar().getTitle().toString());
        list = (ListView) favorites.findViewById(R.id.list);
        // Favourites are grouped: adventures first, then POIs, each under a header.
        assertEquals(4, list.getAdapter().getCount()); // adventures header, 1002, POIs header, P4
        assertEquals("Parori gorge loop", name(list, 1));
        assertEquals("Parori Gorge", name(list, 3));
        list.performItemClick(null, 1, 0);
        ShadowActivity.IntentForResult details = shadowOf(favorites).getNextStartedActivityForResult();
        assertEquals(1002L, details.intent.getLongExtra("adventure_id", 0));
        shadowOf(favorites).receiveResult(details.intent, Activity.RESULT_OK, new Intent().putExtra("ADVENTURES_SOURCE", 1002L));
        // The source returned by the details is passed on to the map the list starts.
        assertEquals(1002L, shadowOf(favorites).getNextStartedActivity().getLongExtra("ADVENTURES_SOURCE", 0));
        poiMenu(list, 3, R.id.action_favorites_remove);
        assertEquals("0;", query("select favorite from pois where tn_id = 'P4'"));

        ActivityPois pois = open(ActivityPois.class, new Intent(), null);
        assertEquals("Points of interest", pois.getActionBar().getTitle().toString());
        list = (ListView) pois.findViewById(R.id.list);
        // Without a position the POIs are ordered by name, and the distance is hidden.
        assertEquals("Castle of Mystras", name(list, 1)); // by name while no position is known
        assertEquals(View.INVISIBLE, row(list, 1).findViewById(R.id.txtDistance).getVisibility());
        // After this fix the order becomes nearest first, and distances show.
        fix(37.0735, 22.3775);
        idle();
        assertEquals("Nea Mystras", name(list, 1));
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.txtDistance).getVisibility());
        assertEquals("Parori Gorge", name(list, 5));
    }
}
