/*
 * Checks that choosing a route on a POI page and confirming the dialog closes the page and starts
 * the region's tile download service for the route's bounds. The test then runs that service
 * itself and waits until TileDownloadService no longer reports running. For each zoom from 10 to
 * 18 it compares the stored tiles with the count TileLevel computes for the route's box.
 * AdventureTileDownloadService.isDownloaded is false before this sequence and true after it.
 */
package sollerix.lib.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import sollerix.adventures.peloponnese_region.TileDownloadServicePeloponneseRegion;
import sollerix.lib.AppBase;
import sollerix.lib.activities.ActivityLinkPoi;
import sollerix.lib.routing.Route;
import sollerix.lib.tracking.TrackPoint;
import sollerix.testing.TestEnv;

/** The tiles along a route chosen on a POI page, before the map opens it. */
@RunWith(RobolectricTestRunner.class)
public class AdventureTileDownloadServiceTest {

    @Test
    public void chosenRouteDownloadsTheTilesOfItsArea() throws Exception {
        TestEnv.servers();
        // the launcher has set the app up before any POI page opens
        AppBase.getConfig();
        Intent poi = new Intent(RuntimeEnvironment.getApplication(), ActivityLinkPoi.class)
                .putExtra("args_lat", 37.0797).putExtra("args_lng", 22.3663);
        ActivityLinkPoi page = Robolectric.buildActivity(ActivityLinkPoi.class, poi).setup().get();
        // The route gets its start and end points, then three points from 37.0700,22.3700 via
        // 37.0750,22.3650 to 37.0797,22.3663, whose extent gives the bounds used below.
        Route route = new Route(Route.RouteType.Foot, new TrackPoint(37.0700, 22.3700), new TrackPoint(37.0797, 22.3663));
        route.getPoints().add(new TrackPoint(37.0700, 22.3700));
        route.getPoints().add(new TrackPoint(37.0750, 22.3650));
        route.getPoints().add(new TrackPoint(37.0797, 22.3663));
        assertFalse(AdventureTileDownloadService.isDownloaded());

        page.onRouteChosen(route);
        // Choosing the route asks for confirmation; the positive button accepts it, after which
        // the page finishes.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(AdventureDownloadTest.await(() -> page.isFinishing()));
        Intent intent = TileDownloadServiceTest.nextService(TileDownloadServicePeloponneseRegion.class);
        // The service intent carries the route's bounds as text in args_boundary, in the form
        // GeoBounds.toString gives.
        assertEquals(route.getBounds().toString(), intent.getStringExtra("args_boundary"));

        // The service is created and started here with the captured intent, so its work runs
        // inside the test.
        Robolectric.buildService(TileDownloadServicePeloponneseRegion.class, intent).create().startCommand(0, 1);
        assertTrue(AdventureDownloadTest.await(() -> !TileDownloadService.isRunning()));
        // For these points the box spans latitude 37.0700 to 37.0797 and longitude 22.3650 to
        // 22.3700.
        GeoBounds box = route.getBounds();
        int[] stored = TileDownloadServiceTest.storedTiles();
        for (int zoom = 10; zoom <= 18; zoom++) {
            TileLevel level = new TileLevel(zoom, box.getMinLatitude(), box.getMinLongitude(), box.getMaxLatitude(), box.getMaxLongitude());
            // stored is indexed by zoom, and each level from 10 to 18 must hold exactly the tiles
            // that cover the box.
            assertEquals(level.getTileCount(), stored[zoom]);
        }
        assertTrue(AdventureTileDownloadService.isDownloaded());
    }
}
