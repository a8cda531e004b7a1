package sollerix.lib.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.database.DatabaseManager;
import sollerix.lib.maps.layers.MarkerLayer;
import sollerix.lib.maps.layers.TrackLayer;
import sollerix.lib.tracking.Waypoint;

/** Taps and long presses on the markers of the running map reach each layer's listener with the item hit. */
@RunWith(RobolectricTestRunner.class)
public class MapMarkerTapTest {

    @Test
    public void markersOfEachLayerReachTheirListeners() throws Exception {
        AppBase.getConfig();
        SQLiteDatabase db = DatabaseManager.getMainWritable();
        Waypoint waypoint = new Waypoint(37.0700, 22.3800);
        waypoint.setName("Spring");
        waypoint.save(db);
        db.close();
        ActivityMap map = MapScreen.open(null);

        // a POI marker: its bubble, and the bubble's tap opens the POI's page
        MapScreen.touch(map, new org.oscim.core.c(37.066, 22.3592), false);
        View bubble = (View) map.findViewById(R.id.bubble_image).getParent();
        assertTrue(bubble.isShown());
        bubble.performClick();
        Intent poi = shadowOf(map).getNextStartedActivity();
        assertEquals(ActivityLinkPoi.class.getName(), poi.getComponent().getClassName());
        assertTrue(poi.getLongExtra("args_id", 0) != 0);

        // the waypoint: a long press opens its dialog
        MapScreen.touch(map, new org.oscim.core.c(37.0700, 22.3800), true);
        TextView name = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txtName);
        assertEquals("Spring", name.getText().toString());
        ShadowDialog.getLatestDialog().dismiss();

        // the target: a long press on the map sets it, a tap on it offers to delete it
        org.oscim.core.c spot = map.getMap().i().b(40, 40);
        MapScreen.touch(map, spot, true);
        TrackLayer<?> target = MapScreen.layer(map, TrackLayer.class);
        assertEquals(spot.a(), target.getTrackPoint().getLatitude(), 1e-4);
        MapScreen.touch(map, spot, false);
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        menu.getListView().performItemClick(null, 0, 1);
        MapScreen.idle(300);
        assertNull(target.getTrackPoint());

        // an adventure's start marker: a long press shows the adventure with its route markers
        MapScreen.touch(map, new org.oscim.core.c(37.0735, 22.3775), true);
        assertEquals("Mystras castle path", MapScreen.text(map, R.id.txtAdventureNameBig));
        assertNotNull(MapScreen.layer(map, MarkerLayer.class));
    }
}
