/*
 * Runs the library's sites catalogue end to end, with the app switched to the sites type through
 * SitesApp. The main and start screens download the app's data, and the test polls the database
 * until the sites XML has filled the regions and sites tables. Each later screen is built from the
 * intent the previous one started, fetched with next. Along the way it checks the sort tiles, a
 * region's list with distances and a favourite, a site's page, and the map's site markers. The
 * database, the simulated location and that chain of intents are shared by all the steps.
 */
package sollerix.lib.sites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sollerix.lib.signs.ProjectsTest.find;
import static sollerix.lib.signs.ProjectsTest.idle;
import static sollerix.lib.signs.ProjectsTest.next;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.android.MapView;
import org.oscim.core.c;
import org.oscim.core.f;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

import sollerix.adventures.peloponnese_region.ActivityMain;
import sollerix.lib.R;
import sollerix.lib.activities.ActivityLinkPoi;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.activities.MapMenusTest;
import sollerix.lib.activities.ActivitySites;
import sollerix.lib.activities.ActivitySitesList;
import sollerix.lib.activities.ActivityStart;
import sollerix.lib.database.DatabaseManager;
import sollerix.lib.maps.layers.SiteLayer;
import sollerix.testing.TestEnv;

/**
 * The library's sites catalogue, tried as a Sites app: the sites XML downloaded at the first start
 * into the regions and sites tables, the catalogue's tiles, lists, pages and map markers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SitesTest.SitesApp.class)
public class SitesTest {

    /** This app as a Sites app, as an app of this library does through its own BuildConfig and data path. */
    public static class SitesApp extends sollerix.adventures.peloponnese_region.App {
        @Override
        public Class<?> getBuildConfigClass() {
            // Hands the app SitesConfig as its build settings, which makes it a sites app.
            return SitesConfig.class;
        }

        @Override
        public String getStoragePath() {
            // Base location the app's data path is built on for this test.
            return "http://203.0.113.10/topoguide_apps/";
        }
    }

    /**
     * ApplicationType "sites" is the field that turns the app into the sites catalogue.
     */
    public static final class SitesConfig {
        public static final String ApplicationTag = "peloponnese_region_demo";
        public static final String ApplicationProvider = "sollerix";
        public static final String ApplicationType = "sites";
    }

    /**
     * Collects, depth first in layout order, the text of every shown TextView with non-empty text,
     * and returns the same list so calls can be chained.
     */
    public static ArrayList<String> texts(View view, ArrayList<String> into) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            into.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), into);
        }
        return into;
    }

    @Test
    public void sitesAreDownloadedBrowsedOpenedAndMarkedOnTheMap() throws Exception {
        // Set up before any screen starts, because the first start downloads data.
        TestEnv.servers();
        Context app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(ActivityMain.class, new Intent(Intent.ACTION_MAIN)).setup();
        // at its first start the start screen downloads the app's data, the sites XML last
        ActivityStart start = Robolectric.buildActivity(ActivityStart.class, next(ActivityStart.class)).setup().get();
        Cursor rows;
        // Runs the query again after each idle, at most 20 times, until three joined rows exist;
        // rows keeps the last cursor.
        for (int i = 0; (rows = DatabaseManager.getSitesReadable().rawQuery(
                "select r.name_en, s.name_en, s.name_gr, s.sub_type, s.lat, s.lng from sites s join regions r on r.dbid = s.region_id order by s._id",
                null)).getCount() < 3 && i < 20; i++) {
            idle();
        }
        assertEquals(3, rows.getCount());
        rows.moveToFirst();
        // First row by _id. A site only appears here once its region_id matches a region's dbid.
        assertEquals("Laconia Mystras Μυστράς 3 37.0736 22.3673",
                rows.getString(0) + " " + rows.getString(1) + " " + rows.getString(2) + " " + rows.getInt(3) + " " + rows.getDouble(4) + " " + rows.getDouble(5));
        start.findViewById(R.id.action_adventures).performClick();
        // a sort chosen while the sites still load
        ArrayList<Runnable> loading = new ArrayList<Runnable>();
        // Async tasks are held back instead of run, so the sort below is chosen while the sites
        // are still loading; the executor is reset afterwards and the held tasks run in order.
        ShadowPausedAsyncTask.overrideExecutor(loading::add);
        ActivitySites sites = Robolectric.buildActivity(ActivitySites.class, next(ActivitySites.class)).setup().get();
        ShadowPausedAsyncTask.overrideExecutor(null);
        shadowOf(sites).clickMenuItem(R.id.action_sort_region);
        loading.forEach(Runnable::run);
        idle();

        // tiles by type, then by region with the tile of all sites
        ViewGroup tiles = (ViewGroup) sites.findViewById(R.id.frameSites);
        shadowOf(sites).clickMenuItem(R.id.action_sort_type);
        // The tile of all sites comes last in both sorts.
        assertEquals("[Castles, Museums, Viewpoints, All sites]", texts(tiles, new ArrayList<String>()).toString());
        shadowOf(sites).clickMenuItem(R.id.action_sort_region);
        assertEquals("[Laconia, Arcadia, All sites]", texts(tiles, new ArrayList<String>()).toString());

        // Laconia's list, by name, with the distance from here
        LocationManager gps = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The simulated fix is the origin of the list's distances.
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(37.0736);
        here.setLongitude(22.4299);
        // Mystras is at the same latitude and 0.0626 degrees further west. 0.0626 × 111.32 km ×
        // cos 37.07° is about 5.56 km, in line with the 5.57 km shown.
        shadowOf(gps).simulateLocation(here);
        ((ViewGroup) tiles.getChildAt(0)).getChildAt(0).performClick();
        // The list screen is built from the intent the Laconia tile started.
        ActivitySitesList list = Robolectric.buildActivity(ActivitySitesList.class, next(ActivitySitesList.class)).setup().get();
        idle();
        ListView rowsView = (ListView) list.findViewById(R.id.list);
        shadowOf(rowsView).populateItems();
        // Sorted by name, so Museum comes before Mystras.
        assertEquals("[Museum, 100 m, Mystras, 5.57 km]", texts(rowsView, new ArrayList<String>()).toString());

        // Row 1 is Mystras, and the click writes favorite = 1 to its row.
        rowsView.getChildAt(1).findViewById(R.id.imgFavorite).performClick();
        Cursor favorite = DatabaseManager.getSitesReadable().rawQuery("select name_en from sites where favorite = 1", null);
        assertTrue(favorite.moveToFirst());
        assertEquals("Mystras", favorite.getString(0));

        // a site's page
        rowsView.performItemClick(rowsView.getChildAt(1), 1, 1);
        // The Mystras page intent is kept so its site_id can be compared with the page the map
        // opens.
        Intent page = next(ActivityLinkPoi.class);
        ActivityLinkPoi poi = Robolectric.buildActivity(ActivityLinkPoi.class, page).setup().get();
        idle();
        // The page is loaded into a WebView as data with a base URL, and its content must mention
        // Sparta.
        assertTrue(shadowOf(find(poi.getWindow().getDecorView(), WebView.class)).getLastLoadDataWithBaseURL().data.contains("Sparta"));

        // the sites as markers on the map, a tap shows the bubble that opens the page
        TestEnv.bindTrackingService();
        // Opens the map on Mystras's coordinates at zoom 14.
        Intent at = new Intent(app, ActivityMap.class).putExtra("args_lat", 37.0736).putExtra("args_lng", 22.3673).putExtra("args_zoom", 14);
        ActivityMap map = Robolectric.buildActivity(ActivityMap.class, at).setup().get();
        idle();
        assertTrue(MapMenusTest.offered(map).contains("action_sites"));
        MapView mapView = (MapView) map.findViewById(R.id.mapView);
        SiteLayer layer = null;
        // Takes the SiteLayer out of the items from mapView.a().j().
        for (Object item : mapView.a().j()) {
            if (item instanceof SiteLayer) {
                layer = (SiteLayer) item;
            }
        }
        assertEquals(3, layer.c_());
        f point = new f();
        mapView.a().i().a(new c(37.0736, 22.3673), point);
        // Adds the two fields filled into point to the view's centre to get the touch position.
        float x = (float) (mapView.getWidth() / 2f + point.a), y = (float) (mapView.getHeight() / 2f + point.b);
        // A down and an up at the same spot 50 ms apart make a tap.
        mapView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
        map.findViewById(R.id.bubble_image).performClick();
        // The bubble opens the same site_id as the page opened from the list.
        assertEquals(page.getLongExtra("site_id", 0), next(ActivityLinkPoi.class).getLongExtra("site_id", 0));
    }
}
