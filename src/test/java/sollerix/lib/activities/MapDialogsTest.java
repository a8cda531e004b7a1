package sollerix.lib.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sollerix.lib.activities.ActivityAdventuresTest.*;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

import sollerix.lib.R;
import sollerix.lib.tracking.Tracker;
import sollerix.lib.tracking.TrackingService;
import sollerix.testing.TestEnv;

@RunWith(RobolectricTestRunner.class)
public class MapDialogsTest {
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }

    /** The dialog shown under the tag, waiting up to 10 s for the map's background work to show it. */
    private static AlertDialog dialog(ActivityMap map, String tag) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            DialogFragment fragment = (DialogFragment) map.getFragmentManager().findFragmentByTag(tag);
            if (fragment != null && fragment.getDialog() != null) {
                return (AlertDialog) fragment.getDialog();
            }
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        return null;
    }

    private static boolean hasText(android.app.Dialog dialog, String text) {
        ArrayList<View> found = new ArrayList<>();
        dialog.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    /**
     * A fix where two adventures start: the map offers them, the pick starts tracking it; then its
     * text, the GPS accuracy warnings and a POI on the way.
     */
    @Test
    public void nearAdventuresOfferedAndTracked() throws Exception {
        TestEnv.servers();
        Context app = RuntimeEnvironment.getApplication();
        // adventure 1001 and a copy of it under another name
        JSONObject data = demo();
        JSONObject advs = data.getJSONObject("advs");
        advs.put("1003", new JSONObject(advs.getJSONObject("1001").toString()).put("tn_id", 1003)
                .put("name_en", "Castle path again").put("descr_en", "The same path once more."));
        load(data);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        TrackingService service = TestEnv.bindTrackingService();
        LocationManager gps = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ActivityMap map = Robolectric.buildActivity(ActivityMap.class, new Intent(app, ActivityMap.class)).setup().get();
        ShadowLooper.idleMainLooper();
        service.onStartCommand(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(), 0, 1);
        fix(37.0735, 22.3775); // where both start
        settle();
        // the fix's search runs on a worker thread, which may read the tracker's last point before
        // the tracker stores it; the map searches again on each minute tick
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        settle();

        AlertDialog confirm = dialog(map, "SelectAdventureMsg");
        assertTrue(shadowOf(confirm).getMessage().toString().contains("2"));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        AlertDialog select = dialog(map, "SelectAdventure");
        assertEquals(2, select.getListView().getAdapter().getCount());
        int again = ((String) select.getListView().getAdapter().getItem(0)).startsWith("Castle path again") ? 0 : 1;
        shadowOf(select).clickOnItem(again);
        settle();
        assertTrue(Tracker.hasActiveTracker());

        map.findViewById(R.id.imgAdventureInfoBig).performClick();
        settle();
        AlertDialog info = dialog(map, "Adventure");
        assertTrue(hasText(info, "Castle path again"));
        assertEquals("The same path once more.", shadowOf(info).getMessage().toString());
        info.dismiss();

        // PDOP beyond the limit six times in a row, then within it
        for (String pdop : new String[] { "25.0", "1.5" }) {
            for (int i = 0; i < 6; i++) {
                shadowOf(gps).simulateNmeaMessage("$GPGSA,A,3,04,05,09,12,24,,,,,,,," + pdop + ",1.3,2.1", 0);
            }
            settle();
            assertEquals(map.getString(pdop.equals("1.5") ? R.string.msg_pdop_good : R.string.msg_pdop_high),
                    shadowOf(dialog(map, "Pdop")).getMessage().toString());
        }
        dialog(map, "Pdop").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(null, map.getFragmentManager().findFragmentByTag("Pdop"));

        // at Pantanassa on the way up, its button opens its name and text (no guide page here)
        fix(37.0766, 22.3719);
        fix(37.0778, 22.3681);
        settle();
        map.findViewById(R.id.imgPoiLarge).performClick();
        settle();
        android.support.v4.app.DialogFragment poiInfo = (android.support.v4.app.DialogFragment) map.getSupportFragmentManager().findFragmentByTag("MapPoi");
        assertTrue(hasText(poiInfo.getDialog(), "Pantanassa Monastery"));
    }
}
