package sollerix.lib.activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import org.oscim.android.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import sollerix.lib.AppBase;
import sollerix.lib.DebugConfig;
import sollerix.lib.database.DatabaseManager;
import sollerix.lib.download.MapLoader;
import sollerix.lib.files.Storage;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.TrackPointList;
import sollerix.testing.TestEnv;

/** What the map screen's tests share: the screen started as Android starts it, idling, touches and the GPS replay. */
public final class MapScreen {
    /** The running map's controller, for the intents Android hands it. */
    public static ActivityController<ActivityMap> controller;

    private MapScreen() {
    }

    /** The replacement's adventures file stored where the download puts it, and loaded by the program's MapLoader. */
    public static void loadAdventures() throws Exception {
        AppBase.getConfig();
        File file = Storage.getFile("adventures");
        if (!file.exists()) {
            Files.copy(new File("stubs/sollerix/servers/data/adventures/peloponnese_region_demo.json").toPath(), file.toPath());
            MapLoader.load(file);
        }
    }

    /** Starts the map, on a device with GPS, with the adventures in the database; extras may be null. */
    public static ActivityMap open(Intent extras) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        TestEnv.servers();
        TestEnv.bindTrackingService();
        loadAdventures();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityMap.class);
        controller = Robolectric.buildActivity(ActivityMap.class, extras == null ? intent : intent.putExtras(extras)).setup();
        idle(3000);
        return controller.get();
    }

    /** The stored track of (lat, lon, alt) points that the next start replays as its GPS, with the other switches. */
    public static void replay(double[][] route, String switches) throws Exception {
        AppBase.getConfig();
        TrackPointList points = new TrackPointList();
        for (int i = 0; i < route.length; i++) {
            TrackPoint point = new TrackPoint(route[i][0], route[i][1], route[i][2]);
            point.setTime(1700000000000L + i * 60000);
            points.add(point);
        }
        SQLiteDatabase db = DatabaseManager.getMainWritable();
        long trackId = new Track(points, Track.DEFAULT_COLOR).save(db, true, null);
        db.close();
        Files.write(new File(Storage.getRootDirectory(), "debug.txt").toPath(),
                (switches + "\nfakegps=true\ntrackid=" + trackId + "\n").getBytes("UTF-8"));
        DebugConfig.load();
    }

    // the main looper for ms of clock time, with pauses that let worker threads post back
    public static void idle(int ms) {
        for (int i = 0; i < ms / 100; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static <T> T layer(ActivityMap map, Class<T> type) {
        for (Object layer : map.getMap().j()) {
            if (type.isInstance(layer)) {
                return type.cast(layer);
            }
        }
        return null;
    }

    /** Expands the floating menu and taps its visible item that shows the icon. */
    public static void floatingItem(ActivityMap activity, int icon) {
        ArrayList<View> buttons = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(buttons, "+", View.FIND_VIEWS_WITH_TEXT);
        buttons.get(0).performClick();
        ViewGroup items = (ViewGroup) ((ViewGroup) buttons.get(0).getParent()).getChildAt(0);
        for (int i = 0; i < items.getChildCount(); i++) {
            ImageButton item = (ImageButton) items.getChildAt(i);
            if (item.isShown() && shadowOf(item.getDrawable()).getCreatedFromResId() == icon) {
                item.performClick();
                idle(500);
                return;
            }
        }
        throw new AssertionError("no item " + activity.getResources().getResourceName(icon));
    }

    /** A finger on the map view at the geo point: a tap, or held for a long press. */
    public static void touch(ActivityMap activity, org.oscim.core.c point, boolean longPress) {
        MapView view = (MapView) activity.findViewById(sollerix.lib.R.id.mapView);
        org.oscim.core.f screen = new org.oscim.core.f();
        view.a().i().a(point, screen);
        float x = (float) (view.getWidth() / 2 + screen.a);
        float y = (float) (view.getHeight() / 2 + screen.b);
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        idle(longPress ? 800 : 0);
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idle(600);
    }
}
