/*
 * Tests ActivityAdventures and ActivityAdventureDetails over the demo adventures file, which is
 * loaded before each test as the start screen loads it. Its static helpers load data, run the main
 * looper, query the main database, open screens for result, feed GPS fixes and pick the first
 * hike. ActivityDataTest and ActivityFavoritesTest import them statically. Activities are driven
 * through Robolectric shadows, and their result intents are passed back by hand the way Android
 * would deliver them.
 */
package sollerix.lib.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.database.DatabaseManager;
import sollerix.lib.download.MapLoader;
import sollerix.lib.files.Storage;

@RunWith(RobolectricTestRunner.class)
public class ActivityAdventuresTest {
    /**
     * Each simulated fix advances this clock by 10 s, so every location is newer than the one
     * before.
     */
    private static long time = System.currentTimeMillis();

    /** The server replacement's adventures file. */
    static JSONObject demo() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(
                new File("stubs/sollerix/servers/data/adventures/peloponnese_region_demo.json").toPath()), "UTF-8"));
    }

    /** The adventures file stored where the download puts it, and loaded as the start screen loads it. */
    static void load(JSONObject data) throws Exception {
        AppBase.getConfig();
        File file = Storage.getFile("adventures");
        file.getParentFile().mkdirs();
        // The parent directory is created first, since the adventures file may go into a folder
        // that does not exist yet.
        Files.write(file.toPath(), data.toString().getBytes("UTF-8"));
        MapLoader.load(file);
    }

    /** Runs the main thread's tasks and those they post (a list's loader). */
    static void idle() {
        // A fixed three passes are run, so work posted from deeper than that stays queued.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The rows of a query, columns joined by ",", each row ended by ";". */
    static String query(String sql) {
        SQLiteDatabase db = DatabaseManager.getMainReadable();
        Cursor cursor = db.rawQuery(sql, null);
        StringBuilder rows = new StringBuilder();
        // A row of ("1", "Castle") gives "1,Castle;", and an empty result gives "".
        while (cursor.moveToNext()) {
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                rows.append(i == 0 ? "" : ",").append(cursor.getString(i));
            }
            rows.append(";");
        }
        cursor.close();
        // Both the cursor and the database are closed, so each query opens and releases its own
        // handle.
        db.close();
        return rows.toString();
    }

    /** The screen started with the intent's extras, for result by caller (or by none). */
    static <T extends Activity> T open(Class<T> type, Intent intent, Class<?> caller) {
        // Only the extras of the given intent are kept as they are; the component is set here.
        intent.setClass(RuntimeEnvironment.getApplication(), type);
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        if (caller != null) {
            // The calling activity is set before setup, so the screen already sees itself started
            // for result while it is created.
            shadowOf(controller.get()).setCallingActivity(new ComponentName(RuntimeEnvironment.getApplication(), caller));
        }
        T activity = controller.setup().get();
        idle();
        return activity;
    }

    /** Idles the main thread, waiting for worker threads, until the condition holds. */
    static void await(Callable<Boolean> condition) throws Exception {
        // Up to 400 rounds of 100 ms of looper time plus 50 ms of real sleep (60 s in all) are
        // run, then the condition is asserted.
        for (int i = 0; i < 400 && !condition.call(); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        assertTrue(condition.call());
    }

    /** The screen the activity started next, which must be the expected one. */
    static Intent next(Activity activity, Class<?> expected) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** A GPS position, as the device reports it. */
    static void fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        // Time is in milliseconds and elapsed realtime in nanoseconds, hence the factor of
        // 1,000,000.
        location.setTime(time += 10000);
        location.setElapsedRealtimeNanos(time * 1000000);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        ShadowLooper.idleMainLooper();
    }

    /** Sorted by type, the hikes first, the list's first hike (1001) opens its details for result. */
    static ShadowActivity.IntentForResult pickFirstHike(ActivityAdventures list) {
        ExpandableListView view = (ExpandableListView) list.findViewById(R.id.list2);
        // Sorting by type puts the hikes in group 0.
        shadowOf(list).clickMenuItem(R.id.action_sort_type);
        idle();
        view.expandGroup(0);
        // Flat position 1 in the expanded list is the first child, right after the header of group
        // 0.
        view.performItemClick(null, 1, 0);
        return shadowOf(list).getNextStartedActivityForResult();
    }

    private static String groupTitle(ExpandableListView list, int group) {
        return ((TextView) list.getExpandableListAdapter().getGroupView(group, false, null, list)
                .findViewById(android.R.id.text1)).getText().toString();
    }

    @Before
    public void setUp() throws Exception {
        // AsyncTasks run on the calling thread, so loads finish before the next assertion.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every test starts from the demo adventures freshly stored and loaded.
        load(demo());
    }

    /** The map opens the list for result; the details show the pick, and a POI of it goes back to the map. */
    @Test
    public void pickInDetailsReturnsToMap() {
        // The latitude and longitude bounds are the area the map passes, and ActivityMap is the
        // caller expecting a result.
        ActivityAdventures list = open(ActivityAdventures.class, new Intent()
                .putExtra("lat_min", 37.06).putExtra("lat_max", 37.08)
                .putExtra("lon_min", 22.35).putExtra("lon_max", 22.38), ActivityMap.class);
        ShadowActivity.IntentForResult started = pickFirstHike(list);
        assertEquals(1001L, started.intent.getLongExtra("adventure_id", 0));

        ActivityAdventureDetails details = open(ActivityAdventureDetails.class, started.intent, ActivityAdventures.class);
        assertEquals("Mystras castle path", ((TextView) details.findViewById(R.id.txtName)).getText().toString());
        assertTrue(((TextView) details.findViewById(R.id.txtDescription)).getText().toString().startsWith("From Nea Mystras"));
        // The star on the details page stores the favourite in the adventures table at once.
        details.findViewById(R.id.imgFavorite).performClick();
        assertEquals("1;", query("select favorite from adventures where tn_id = 1001"));
        ViewGroup pois = (ViewGroup) details.findViewById(R.id.layoutPois);
        assertEquals("Castle of Mystras", ((TextView) pois.getChildAt(0)).getText().toString());
        // A click on a POI finishes the details page with a result; the next line hands that
        // result to the list as Android would.
        pois.getChildAt(0).performClick();
        assertTrue(details.isFinishing());
        shadowOf(list).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(details).getResultIntent());

        assertTrue(list.isFinishing());
        Intent result = shadowOf(list).getResultIntent();
        // The list forwards to the map the adventure the POI came from and the POI's id, and
        // reports no filter change.
        assertEquals(1001L, result.getLongExtra("ADVENTURES_SOURCE", 0));
        assertEquals("P1", result.getStringExtra("ADVENTURES_POI"));
        assertEquals(false, result.getBooleanExtra("ADVENTURES_FILTER", true));
    }

    /** Sorting by region regroups; the type filter narrows the list and the map hears of it. */
    @Test
    public void sortAndFilter() {
        ActivityAdventures list = open(ActivityAdventures.class, new Intent(), ActivityMap.class);
        ExpandableListView view = (ExpandableListView) list.findViewById(R.id.list2);
        shadowOf(list).clickMenuItem(R.id.action_sort_type);
        idle();
        // Both types of the demo data appear, so there is one group per type.
        assertEquals(2, view.getExpandableListAdapter().getGroupCount()); // Hike, Walk
        shadowOf(list).clickMenuItem(R.id.action_sort_region);
        idle();
        // Both demo adventures lie in Laconia, so sorting by region leaves one group holding two
        // entries.
        assertEquals(1, view.getExpandableListAdapter().getGroupCount());
        assertEquals("Laconia (2)", groupTitle(view, 0));

        shadowOf(list).clickMenuItem(R.id.action_adventures_filter);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        idle();
        // Item 1 of the dialog's list is the Walk type, and the click unchecks it.
        shadowOf(dialog).clickOnItem(1); // Walk off
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Laconia (1)", groupTitle(view, 0));
        // Only the hike 1001 is left under Laconia.
        assertEquals(1001L, view.getExpandableListAdapter().getChildId(0, 0));

        list.onBackPressed();
        assertTrue(list.isFinishing());
        // The filter was changed, so the result tells the map to redraw with it.
        assertTrue(shadowOf(list).getResultIntent().getBooleanExtra("ADVENTURES_FILTER", false));
    }
}
