/*
 * Drives the route flow end to end: a POI row is inserted, its page is opened, the navigation
 * button is tapped and a GPS fix near the POI is simulated, after which a dialog lists the offered
 * routes. Picking one stores a route, read back here as type, endpoints and point count. A second
 * dialog then decides whether a tile download service starts before the map opens with the route's
 * id. The flow runs twice, first with the route source as configured and then with Osrm, and needs
 * the servers, config and tracking service set up in that order before the first run.
 */
package sollerix.lib.routing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static sollerix.lib.settings.ActivityPreferenceTest.idle;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Locale;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.activities.ActivityLinkPoi;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.database.DatabaseManager;
import sollerix.lib.maps.layers.RouteLayer;
import sollerix.lib.settings.Preferences;
import sollerix.testing.TestEnv;

@RunWith(RobolectricTestRunner.class)
public class RouteSelectionDialogTest {

    /**
     * Waits for background work first, because the dialog appears only after the tasks that build
     * its content have reported to the main thread.
     */
    private static AlertDialog latest() {
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Opens the POI page, taps its route button and lets the GPS find the user near the castle. */
    private static ActivityLinkPoi openRoutes() {
        // The id 7 matches the pois row the test inserts, so the page loads that POI.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityLinkPoi.class).putExtra("args_id", 7L);
        ActivityLinkPoi activity = Robolectric.buildActivity(ActivityLinkPoi.class, intent).setup().get();
        idle(); // the POI loads in the background
        activity.findViewById(R.id.imgNavigation).performClick();
        idle();
        // The fix sits close to the POI (37.08, 22.43 against 37.0728, 22.4283) and becomes the
        // route's start, which lastRoute checks as from 37.08.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(37.08);
        fix.setLongitude(22.43);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        return activity;
    }

    private static String lastRoute() {
        SQLiteDatabase db = DatabaseManager.getMainReadable();
        // Takes the newest routes row (highest _id) and counts its routepoints with a correlated
        // subquery, so one string holds the type, start, end and path size.
        Cursor c = db.rawQuery("select route_type, from_lat, to_lat, (select count(*) from routepoints where route_id = routes._id) "
                + "from routes order by _id desc limit 1", null);
        c.moveToFirst();
        // Locale.US keeps the decimal point fixed in any test locale; the start is rounded to two
        // decimals and the end to four, so the fix and the POI compare exactly as text.
        String result = String.format(Locale.US, "type %d from %.2f to %.4f, %d points", c.getInt(0), c.getDouble(1), c.getDouble(2), c.getInt(3));
        c.close();
        db.close();
        return result;
    }

    @Test
    public void chosenRouteIsSavedAndShownOnTheMap() throws Exception {
        // Servers first, then config, then the tracking service, the order the route request and
        // the map rely on.
        TestEnv.servers();
        AppBase.getConfig(); // as ActivityMain does at start
        TestEnv.bindTrackingService();
        SQLiteDatabase db = DatabaseManager.getMainWritable();
        db.execSQL("insert into pois (_id, name_en, lat, lon) values (7, 'Castle', 37.0728, 22.4283)");
        db.close();

        // the SolleRix server offers a route of each type, from the user to the POI
        ActivityLinkPoi poiPage = openRoutes();
        AlertDialog routes = latest();
        // Three rows, one per route type offered for this trip.
        assertEquals(3, ((ListView) routes.findViewById(R.id.list)).getCount());
        ((ListView) routes.findViewById(R.id.list)).performItemClick(null, 0, 0);
        AlertDialog tiles = latest(); // asks whether to download the route's tiles
        // The route row already exists while the tiles question is still open, so saving does not
        // wait for the answer.
        assertEquals("type 1 from 37.08 to 37.0728, 10 points", lastRoute());
        // Declining the tiles skips the download and goes straight on to the map.
        tiles.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent mapIntent = shadowOf(poiPage).getNextStartedActivity();
        // The map intent carries the current route's id as ROUTE_COMMAND; the default 0 would fail
        // this if the extra were absent.
        assertEquals(Route.getCurrent().getId(), mapIntent.getLongExtra("ROUTE_COMMAND", 0));

        ActivityMap map = Robolectric.buildActivity(ActivityMap.class, mapIntent).setup().get();
        // Advancing the clock by a second lets the map's delayed posts run before its layer is
        // inspected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The private routeLayer field is read by reflection to check that the drawn path has the
        // 10 stored points.
        java.lang.reflect.Field layer = ActivityMap.class.getDeclaredField("routeLayer");
        layer.setAccessible(true);
        assertEquals(10, ((RouteLayer) layer.get(map)).getRoute().getPath().getPoints().size());

        // another source lists the route types; the tiles of the route are downloaded on "yes"
        Preferences.getInstance().setRouteSource(Route.RouteSource.Osrm);
        poiPage = openRoutes();
        routes = latest();
        ((ListView) routes.findViewById(R.id.list)).performItemClick(null, 2, 2);
        tiles = latest();
        assertEquals("type 3 from 37.08 to 37.0728, 10 points", lastRoute());
        tiles.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent download = null;
        // Drains every started service and keeps only the last, which the assertion expects to be
        // the tile download.
        for (Intent started; (started = shadowOf(poiPage).getNextStartedService()) != null; ) {
            download = started;
        }
        assertEquals(AppBase.getInstance().getTileDownloadIntent().getComponent(), download.getComponent());
        // A non-empty args_boundary shows the download is given the route's area.
        assertFalse(download.getStringExtra("args_boundary").isEmpty());
        // After accepting the tiles, the map is still opened with the current route's id.
        assertEquals(Route.getCurrent().getId(), shadowOf(poiPage).getNextStartedActivity().getLongExtra("ROUTE_COMMAND", 0));
    }
}
