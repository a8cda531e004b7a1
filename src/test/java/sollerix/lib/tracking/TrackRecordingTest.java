/*
 * Drives track recording through the map screen under Robolectric. The helpers grant location
 * permission, bind the tracking service, feed simulated GPS fixes and click floating menu buttons
 * by their icon. One test records, pauses, resumes and stops, then checks the edit dialog's
 * figures, the saved track row and its simplified points, the KML offered through a chooser, and
 * the graph screen. The other checks that evenly spaced fixes at a steady speed are all kept. The
 * static LocationManager and clock are also used by the other tracking tests, so startMap must run
 * before fix.
 */
package sollerix.lib.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;

import sollerix.lib.R;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.activities.ActivityTrackGragh;
import sollerix.lib.activities.TrackEditDialog;
import sollerix.lib.controls.TrackGragh;
import sollerix.lib.database.DatabaseManager;
import sollerix.testing.TestEnv;

@RunWith(RobolectricTestRunner.class)
public class TrackRecordingTest {
    /**
     * Set by startMap and used by fix to inject locations.
     */
    static LocationManager gps;
    /**
     * Shared clock in milliseconds that fix() advances by 10 s per location; nothing here resets
     * it, so it keeps growing across tests in the same JVM.
     */
    static long time = 1700000000000L;

    /** Starts the map with the device's GPS on, the tracking service bound and started, and a first fix. */
    static ActivityMap startMap(double lat, double lon) {
        TestEnv.servers();
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        // Kept in a local so that the start command can be handed to it below, because Robolectric
        // records started services without running them.
        TrackingService service = TestEnv.bindTrackingService();
        gps = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ActivityMap map = Robolectric.buildActivity(ActivityMap.class, new Intent(app, ActivityMap.class)).setup().get();
        // Runs the work the activity posted while starting, including the service start that is
        // picked up next.
        ShadowLooper.idleMainLooper();
        // the tracker started the service; Android then delivers the start command
        service.onStartCommand(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(), 0, 1);
        // The first fix, at 100 m, comes before any recording has started.
        fix(lat, lon, 100);
        return map;
    }

    static void fix(double lat, double lon, double alt) {
        // A speed of 0 means fix() leaves the Location without a speed.
        fix(lat, lon, alt, 0);
    }

    static void fix(double lat, double lon, double alt, float speed) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        // A speed is set only when it is positive, so the other fixes carry no speed at all.
        if (speed > 0) {
            location.setSpeed(speed);
        }
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAltitude(alt);
        location.setAccuracy(5);
        // Adds 10 s and then stamps; for example, the first call after class load gives
        // 1700000010000.
        location.setTime(time += 10000);
        // The elapsed-realtime stamp comes from the same clock (milliseconds × 1,000,000 gives
        // nanoseconds), so both time sources agree.
        location.setElapsedRealtimeNanos(time * 1000000);
        shadowOf(gps).simulateLocation(location);
        // The shadow hands the location to the registered listeners, and idling runs whatever they
        // posted.
        ShadowLooper.idleMainLooper();
    }

    /** Clicks the floating menu item that shows the given icon. */
    static void clickMenu(ActivityMap map, int icon) {
        ImageButton button = find(map.findViewById(android.R.id.content), icon);
        assertNotNull(button);
        // A hidden button means the recording is not in the state the caller assumed, so this
        // fails early.
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        ShadowLooper.idleMainLooper();
    }

    static ImageButton find(View view, int icon) {
        // Matches on the resource that the button's drawable was created from.
        if (view instanceof ImageButton && shadowOf(((ImageButton) view).getDrawable()).getCreatedFromResId() == icon) {
            return (ImageButton) view;
        }
        // Searches depth first in child order and returns the first match; a view that is not a
        // ViewGroup skips the loop and gives null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ImageButton found = find(((ViewGroup) view).getChildAt(i), icon);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Lets the background tasks finish and their results reach the main thread. */
    static void settle() throws InterruptedException {
        // Unlike await, this has no condition and always waits about 1 s (20 rounds of 50 ms),
        // running the looper each time.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }

    static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void recordingFromTheMapSavesTheTrackAndShowsItsGraph() throws Exception {
        ActivityMap map = startMap(37.5, 22.4);
        clickMenu(map, R.drawable.ic_float_menu_play);
        // The two recorded fixes climb from 110 to 130 m; the start fix at 100 m came before play.
        fix(37.5010, 22.4, 110);
        fix(37.5020, 22.4, 130);
        clickMenu(map, R.drawable.ic_float_menu_pause);
        // Taken while paused, 500 m high and far away; it must not reach the track, its distance
        // or its climb.
        fix(37.6, 22.6, 500);
        clickMenu(map, R.drawable.ic_float_menu_resume);
        fix(37.5020, 22.4020, 120);
        // After resuming, the track goes down 130 → 120 → 90.
        fix(37.5020, 22.4040, 90);
        clickMenu(map, R.drawable.ic_float_menu_stop);
        settle();

        TrackEditDialog edit = (TrackEditDialog) map.getSupportFragmentManager().findFragmentByTag("Track");
        AlertDialog dialog = (AlertDialog) edit.getDialog();
        // Four recorded fixes (110, 130, 120, 90). Ascent is 130 − 110 = 20. Descent is 10 + 30 =
        // 40. The duration spans 40 s from the first recorded fix to the last, with the paused 10
        // s steps included.
        assertEquals("4", text(dialog, R.id.txtPoints));
        assertTrue(text(dialog, R.id.txtAltAsc).startsWith("20"));
        assertTrue(text(dialog, R.id.txtAltDesc).startsWith("40"));
        assertEquals("0:00:40", text(dialog, R.id.txtTimeDur));
        ((TextView) dialog.findViewById(R.id.txtName)).setText("Morning walk");
        ((Spinner) dialog.findViewById(R.id.spinnerColor)).setSelection(2);
        SeekBar width = (SeekBar) dialog.findViewById(R.id.progSize);
        // The test expects the saved width to be the SeekBar progress plus 5; the DPAD_RIGHT press
        // raises the progress by one, hence widthBefore + 1 below.
        int widthBefore = width.getProgress() + 5;
        width.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        ((CheckBox) dialog.findViewById(R.id.chkShare)).setChecked(true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();

        Cursor track = DatabaseManager.getMainReadable().rawQuery(
                "select _id, name, color_style, width, alt_asc, alt_desc, duration, distance, points_count from tracks", null);
        assertTrue(track.moveToFirst());
        assertEquals(1, track.getCount());
        long id = track.getLong(0);
        assertEquals("Morning walk", track.getString(1));
        assertEquals(2, track.getInt(2));
        assertEquals(widthBefore + 1, track.getInt(3));
        // About 111 m north plus two eastward steps of 0.002° each, roughly 177 m apiece at
        // latitude 37.5, with no distance for the paused jump.
        assertEquals(464.7, track.getDouble(7), 0.5);
        assertEquals(20, track.getDouble(4), 0.01);
        assertEquals(40, track.getDouble(5), 0.01);
        assertEquals(40, track.getLong(6));
        Cursor points = DatabaseManager.getMainReadable().rawQuery(
                "select lat, lon from trackpoints where track_id = ? order by _id", new String[]{Long.toString(id)});
        // simplified to the ends and the corner; the fix taken while paused is not in the track
        assertEquals(3, points.getCount());
        assertTrue(points.moveToPosition(1));
        assertEquals(37.502, points.getDouble(0), 1e-9);
        assertEquals(22.4, points.getDouble(1), 1e-9);
        // points_count matches the three simplified points, not the four recorded fixes.
        assertEquals(3, track.getInt(8));
        // The saved points are expected only in the main database, with none left in the user
        // database.
        assertEquals(0, DatabaseManager.getUserReadable().rawQuery("select * from trackpoints", null).getCount());

        // shared as KML through a chooser
        Intent chooser = shadowOf(map).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri kml = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        String content = new String(Files.readAllBytes(new File(kml.getPath()).toPath()), "UTF-8");
        // KML coordinates are longitude, latitude and altitude, with six decimals for the angles.
        assertTrue(content, content.contains("Morning walk") && content.contains("22.404000,37.502000,90.0"));

        // the saved track's graph, from its edit dialog
        Track saved = new TrackList(false).get(0);
        TrackEditDialog open = new TrackEditDialog();
        open.setTrack(saved, false);
        open.show(map.getSupportFragmentManager(), "Track2");
        // Lets the dialog fragment show, so getDialog and its views are available.
        ShadowLooper.idleMainLooper();
        ((AlertDialog) open.getDialog()).findViewById(R.id.imgGragh).performClick();
        Intent graphIntent = shadowOf(map).getNextStartedActivity();
        // The click only records an Intent, so the graph activity is built from it by hand to
        // check what it receives.
        assertEquals(ActivityTrackGragh.class.getName(), graphIntent.getComponent().getClassName());
        ActivityTrackGragh graph = Robolectric.buildActivity(ActivityTrackGragh.class, graphIntent).setup().get();
        TrackGragh view = (TrackGragh) graph.findViewById(R.id.trackGraph);
        assertEquals(37.5020, view.getTrack().getPoints().get(1).getLatitude(), 1e-9);
        // The graph's extremes come from the saved points (130 and 90 m), which shows the paused
        // 500 m fix was not saved.
        assertEquals(130, view.getTrack().getMaxAltitude(), 0.01);
        assertEquals(90, view.getTrack().getMinAltitude(), 0.01);
        assertEquals("Morning walk", graph.getActionBar().getSubtitle());
    }

    @Test
    public void fixesAtASteadySpeedAreAllRecorded() throws Exception {
        ActivityMap map = startMap(37.5, 22.4);
        clickMenu(map, R.drawable.ic_float_menu_play);
        // 111 m every 10 s
        for (int i = 1; i <= 8; i++) {
            // Each 0.001° step is about 111 m in the 10 s between fixes, so 11.1 m/s matches the
            // given speed, and all 8 fixes are expected to be kept.
            fix(37.5 + i * 0.001, 22.4, 100, 11.1f);
        }
        clickMenu(map, R.drawable.ic_float_menu_stop);
        settle();
        TrackEditDialog edit = (TrackEditDialog) map.getSupportFragmentManager().findFragmentByTag("Track");
        assertEquals("8", text((AlertDialog) edit.getDialog(), R.id.txtPoints));
    }
}
