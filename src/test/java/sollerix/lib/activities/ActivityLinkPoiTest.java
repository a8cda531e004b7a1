/*
 * Exercises the page that shows the guide's HTML text for one POI, using the data the start screen
 * downloads on first launch. open builds the page with fixed coordinates and waits for the web
 * view's content. follow feeds a link to the page's WebViewClient and returns the activity it
 * started. The single test walks the page's jobs in order: hidden menu, near-me list, favourite,
 * photo, GIF and panorama links, routing with tile download, and map links. Each started intent is
 * taken off Robolectric's queue by next.
 */
package sollerix.lib.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sollerix.lib.activities.ActivityAdventuresTest.*;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import sollerix.lib.R;
import sollerix.lib.files.Storage;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.maps.data.list.ListEntry;
import sollerix.testing.TestEnv;

@RunWith(RobolectricTestRunner.class)
public class ActivityLinkPoiTest {

    /**
     * hideMenu maps to args_hide_menu. The coordinates are the POI's position, which later becomes
     * the near-me centre and one corner of the route box.
     */
    private static ActivityLinkPoi open(boolean hideMenu) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityLinkPoi.class).putExtra("poi_id", "P1")
                .putExtra("args_lat", 37.0797).putExtra("args_lng", 22.3663).putExtra("args_hide_menu", hideMenu);
        ActivityLinkPoi page = Robolectric.buildActivity(ActivityLinkPoi.class, intent).setup().get();
        WebView web = (WebView) page.findViewById(R.id.webViewHelp);
        // The page loads its HTML asynchronously, so returning before a loadDataWithBaseURL call
        // is recorded would leave nothing to check.
        await(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        return page;
    }

    private static Intent follow(ActivityLinkPoi page, String url, Class<?> expected) {
        WebView web = (WebView) page.findViewById(R.id.webViewHelp);
        // A true result means the page handled the link itself instead of letting the web view
        // navigate.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(web, url));
        return next(page, expected);
    }

    /** The guide's page of a POI (from the first start's data download) and what its buttons and links open. */
    @Test
    public void poiPageJobs() throws Exception {
        TestEnv.servers();
        Robolectric.buildActivity(ActivityStart.class).setup();
        // The photo file and the htmlpois row for P1 must both be present before the page opens,
        // since the page text and the photo link rely on them.
        await(() -> Storage.getFile("mystras_castle.png").exists() && query("select count(*) from htmlpois where poi_id = 'P1'").equals("1;"));
        // This is the database id of P1, compared later with the ids that the near-me list and the
        // map intents carry.
        long poiId = new Poi("P1").getId();

        // as the map opens it: the guide's text, no buttons
        ActivityLinkPoi page = open(true);
        String html = shadowOf((WebView) page.findViewById(R.id.webViewHelp)).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("looks over the valley of Sparta"));
        assertEquals("Castle of Mystras", ((TextView) page.findViewById(R.id.txtName)).getText().toString());
        // With args_hide_menu set, the button frame is GONE, not merely invisible.
        assertEquals(View.GONE, page.findViewById(R.id.frameMenu).getVisibility());

        page = open(false);
        page.findViewById(R.id.imgNearMe).performClick();
        Intent near = next(page, ActivityFavorites.class);
        assertTrue(near.getBooleanExtra("is_near", false));
        assertEquals(37.0797, near.getDoubleExtra("latitude", 0), 1e-9);
        ActivityFavorites nearList = Robolectric.buildActivity(ActivityFavorites.class, near).setup().get();
        ListView list = (ListView) nearList.findViewById(R.id.list);
        await(() -> list.getAdapter() != null);
        // The near-me list's entry at position 1 is expected to hold the POI itself.
        Poi listed = (Poi) ((ListEntry) list.getAdapter().getItem(1)).getItem();
        assertEquals(poiId, listed.getId());

        // the favourite is stored and the open near-me list hears of it
        page.findViewById(R.id.imgFavoritesInner).performClick();
        assertEquals("1;", query("select favorite from pois where tn_id = 'P1'"));
        // listed is the object the near-me list already holds, so the change reaches it without
        // the list being reloaded.
        assertTrue(listed.isFavorite());

        Intent photo = follow(page, "photo://mystras_castle.png?The%20castle", ActivityImageViewer.class);
        assertEquals(Storage.getFile("mystras_castle.png").getPath(), photo.getStringExtra("image_filename"));
        assertEquals("The castle", photo.getStringExtra("image_title"));
        // A GIF link keeps its scheme and name in image_filename; the part after "?" holds the
        // frame titles.
        assertEquals("gif://flight.gif", follow(page, "gif://flight.gif?Up!Down", ActivityImageViewer.class).getStringExtra("image_filename"));
        Intent panorama = follow(page, "panorama://mystras_castle.png?The%20valley", ActivityPanorama.class);
        ActivityPanorama view = Robolectric.buildActivity(ActivityPanorama.class, panorama).setup().get();
        assertEquals("The valley", view.getActionBar().getTitle().toString());
        assertNotNull(((android.widget.ImageView) view.findViewById(R.id.imgPanorama)).getDrawable());

        // a route from the GPS position to the POI, its tiles fetched, shown on the map
        page.findViewById(R.id.imgNavigation).performClick();
        // The main looper must run once so that the navigation click reaches the point where it
        // waits for a GPS fix.
        ShadowLooper.idleMainLooper();
        fix(37.0735, 22.3775);
        // The routes dialog lives in a DialogFragment tagged "Routes". Its list fills in the
        // background, hence the wait below.
        AlertDialog routes = (AlertDialog) ((DialogFragment) page.getFragmentManager().findFragmentByTag("Routes")).getDialog();
        ListView routeList = (ListView) routes.findViewById(R.id.list);
        await(() -> routeList.getAdapter() != null && routeList.getAdapter().getCount() > 0);
        routeList.performItemClick(null, 0, 0);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != routes);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent tiles;
        // Other services may be started first, so the queue is drained until the region's tile
        // download service appears.
        do {
            tiles = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!tiles.getComponent().getClassName().endsWith("TileDownloadServicePeloponneseRegion"));
        // The boundary spans the fix (37.0735, 22.3775) and the POI (37.0797, 22.3663). It is
        // written as min latitude, min longitude, max latitude, max longitude: 37.0735, 22.3663,
        // 37.0797, 22.3775.
        assertEquals("37.0735,22.3663,37.0797,22.3775", tiles.getStringExtra("args_boundary"));
        assertTrue(next(page, ActivityMap.class).getLongExtra("ROUTE_COMMAND", 0) > 0);
        // Handing the route to the map also finishes the POI page, so a fresh page is opened for
        // the map checks.
        assertTrue(page.isFinishing());

        page = open(false);
        page.findViewById(R.id.imgMap).performClick();
        assertEquals(poiId, next(page, ActivityMap.class).getLongExtra("ADVENTURES_POI", 0));
        // the text's link to another POI opens that one
        long linked = new Poi("P2").getId();
        // P2 must resolve to a stored POI other than P1; otherwise the link check below could pass
        // by returning P1's id.
        assertTrue(linked != 0 && linked != poiId);
        assertEquals(linked, follow(page, "poi://P2", ActivityMap.class).getLongExtra("ADVENTURES_POI", 0));
    }
}
