package sollerix.lib.tracking;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.activities.MapScreen;
import sollerix.lib.database.DatabaseManager;
import sollerix.lib.download.MapLoader;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.maps.layers.PoiLayer;

@RunWith(RobolectricTestRunner.class)
public class PoiScannerTest {

    @Test
    public void poiWithin20MetresOfAFixIsReported() throws Exception {
        AppBase.getConfig();
        MapLoader.load(new File("stubs/sollerix/servers/data/adventures/peloponnese_region_demo.json"));
        final List<long[]> hits = new ArrayList<>();
        TrackingEvents.addListener(new TrackingEvents.TrackingListener() {
            public void onTrackSelected(long ix) {}
            public void onPointAdded(long ix, int distance) { hits.add(new long[]{ix, distance}); }
            public void onTimeUpdated(long ix, long time) {}
            public void onTrackRemoved(long ix) {}
        });

        // 11 m north of the castle (P1), 270 m from the monastery (P2)
        ActivityMap map = TrackRecordingTest.startMap(37.0798, 22.3663);
        ShadowLooper.idleMainLooper();
        Cursor castle = DatabaseManager.getMainReadable().rawQuery("select _id from pois where tn_id = 'P1'", null);
        castle.moveToFirst();
        assertEquals(1, hits.size());
        assertEquals(castle.getLong(0), hits.get(0)[0]);
        assertEquals(11, hits.get(0)[1]);

        // while recording, a fix beside the monastery within 30 s of the last scan is not scanned
        TrackRecordingTest.clickMenu(map, R.drawable.ic_float_menu_play);
        TrackRecordingTest.fix(37.0778, 22.3682, 300);
        assertEquals(1, hits.size());
    }

    /** Recording past two POIs: the map shows each one's marker as it is passed. */
    @Test
    @Config(instrumentedPackages = "sollerix.lib.utils") // the scan's 30 s on the looper's clock
    public void poisPassedWhileRecordingShowOnTheMap() throws Exception {
        AppBase.getConfig();
        MapLoader.load(new File("stubs/sollerix/servers/data/adventures/peloponnese_region_demo.json"));
        ActivityMap map = TrackRecordingTest.startMap(37.5, 22.4);
        TrackRecordingTest.clickMenu(map, R.drawable.ic_float_menu_play);
        PoiLayer<?> markers = MapScreen.layer(map, PoiLayer.class);
        assertEquals(0, markers.c_());
        // past the castle, 30 s after the start's scan
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        TrackRecordingTest.fix(37.0798, 22.3663, 300);
        assertEquals(1, markers.c_());
        // the castle's marker goes after 30 s; the monastery, passed later, gets its own
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals(0, markers.c_());
        TrackRecordingTest.fix(37.0779, 22.3681, 310);
        assertEquals(1, markers.c_());
        MapScreen.touch(map, new org.oscim.core.c(37.0778, 22.3681), false);
        ((View) map.findViewById(R.id.bubble_image).getParent()).performClick();
        Intent page = shadowOf(map).getNextStartedActivity();
        assertEquals(new Poi("P2").getId(), page.getLongExtra("args_id", 0));
    }
}
