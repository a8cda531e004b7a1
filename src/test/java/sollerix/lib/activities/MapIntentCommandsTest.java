/*
 * Seeds the main database with a two-point track, a waypoint and a route row with a bounding box,
 * opens the map on an adventure, then hands the running map one intent extra at a time. Each
 * result is checked through assertCentre, a layer's count, the zoom level or the next started
 * activity. The commands go to the same map instance in sequence, so each one starts from where
 * the previous one left the view. For example, the BOUNDARY_COMMAND check relies on the zoom of 16
 * set by the command before it. command waits 3.2 s of real time before each intent so the
 * previous move has finished.
 */
package sollerix.lib.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.database.DatabaseManager;
import sollerix.lib.maps.layers.ItemMarkerLayer;
import sollerix.lib.maps.layers.PoiLayer;
import sollerix.lib.maps.layers.RouteLayer;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.TrackPointList;
import sollerix.lib.tracking.Waypoint;

/** The commands other screens hand the map in its intent: each moves the map to what it names, or shows it. */
@RunWith(RobolectricTestRunner.class)
public class MapIntentCommandsTest {

    @Test
    public void intentCommandsShowWhatTheyName() throws Exception {
        MapScreen.loadAdventures();
        SQLiteDatabase db = DatabaseManager.getMainWritable();
        TrackPointList points = new TrackPointList();
        points.add(new TrackPoint(37.050, 22.340));
        points.add(new TrackPoint(37.052, 22.346));
        // The returned row id is what TRACK_FOCUS names later. The two points span 37.050–37.052
        // and 22.340–22.346, whose middle 37.051, 22.343 is the expected centre.
        long trackId = new Track(points, Track.DEFAULT_COLOR).save(db, true, null);
        long pointId = new Waypoint(37.0810, 22.3900).save(db);
        ContentValues route = new ContentValues();
        route.put("name", "to the castle");
        route.put("min_lat", 37.040);
        route.put("min_lng", 22.300);
        route.put("max_lat", 37.045);
        route.put("max_lng", 22.310);
        // The route row is written directly. Its box of 37.040–37.045 by 22.300–22.310 has the
        // midpoint 37.0425, 22.305 that ROUTE_COMMAND must centre on.
        long routeId = db.insert("routes", null, route);
        // Closed before the map opens, so the screen reads the seeded rows through its own
        // connections.
        db.close();

        // ADVENTURES_SOURCE: the map opens on that adventure
        Bundle start = new Bundle();
        // The map must resolve this id to the adventure whose name the next assertion reads from
        // the big title.
        start.putLong("ADVENTURES_SOURCE", 1002);
        ActivityMap map = MapScreen.open(new Intent().putExtras(start));
        assertEquals("Parori gorge loop", MapScreen.text(map, R.id.txtAdventureNameBig));

        // ADVENTURES_POI_STRING: the point gets a marker, and its tap opens the point's page
        command(map, new Intent().putExtra("ADVENTURES_POI_STRING", "P4"));
        assertCentre(map, 37.066, 22.3592);
        assertEquals(1, MapScreen.layer(map, PoiLayer.class).c_());
        // Tapped at the same coordinates the command centred on, so the touch lands on that
        // point's marker.
        MapScreen.touch(map, new org.oscim.core.c(37.066, 22.3592), false);
        ((View) map.findViewById(R.id.bubble_image).getParent()).performClick();
        assertEquals(ActivityLinkPoi.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());

        // ADVENTURES_POI: a stored point by its row (the start may have updated the adventures file)
        db = DatabaseManager.getMainReadable();
        // P1's _id is assigned when the adventures file is loaded, so it is looked up by tn_id
        // instead of being fixed in the test.
        Cursor cursor = db.rawQuery("select _id from pois where tn_id = ?", new String[]{"P1"});
        cursor.moveToFirst();
        long poiId = cursor.getLong(0);
        cursor.close();
        db.close();
        command(map, new Intent().putExtra("ADVENTURES_POI", poiId));
        assertCentre(map, 37.0797, 22.3663);
        command(map, new Intent().putExtra("TRACK_FOCUS", trackId));
        assertCentre(map, 37.051, 22.343);
        command(map, new Intent().putExtra("POINT_FOCUS", pointId));
        // A waypoint is a single point, so the centre must equal its coordinates exactly, within
        // the 1e-3 tolerance.
        assertCentre(map, 37.0810, 22.3900);
        command(map, new Intent().putExtra("ROUTE_COMMAND", routeId));
        assertNotNull(MapScreen.layer(map, RouteLayer.class));
        assertCentre(map, 37.0425, 22.305);
        command(map, new Intent().putExtra("args_lat", 37.1).putExtra("args_lng", 22.4).putExtra("args_zoom", 16));
        assertCentre(map, 37.1, 22.4);
        // The zoom passed in args_zoom must be applied exactly.
        assertEquals(16, map.getMap().h().d());
        // The box spans 37.0–37.2 by 22.2–22.6, whose centre 37.1, 22.4 is where the map already
        // is. Only the zoom can show the command acted: fitting a 0.2° by 0.4° box needs a wider
        // view than 16.
        command(map, new Intent().putExtra("BOUNDARY_COMMAND", "37.0,22.2,37.2,22.6"));
        assertCentre(map, 37.1, 22.4);
        assertTrue(map.getMap().h().d() < 16);
        // FILE_OPEN: the file's waypoint is imported and joins the waypoints on the map
        File gpx = new File(AppBase.getInstance().getFilesDir(), "points.gpx");
        Files.write(gpx.toPath(), ("<?xml version=\"1.0\"?><gpx version=\"1.1\"><wpt lat=\"37.09\" lon=\"22.41\">"
                + "<name>Chapel</name></wpt></gpx>").getBytes("UTF-8"));
        // Counted before the import so the check is relative to the waypoints already shown,
        // including the one saved at the start.
        int waypoints = MapScreen.layer(map, ItemMarkerLayer.class).c_();
        command(map, new Intent().putExtra("FILE_OPEN", gpx.getPath()));
        // Extra idle time so the import of the file has finished before the layer is counted
        // again.
        MapScreen.idle(2000);
        assertEquals(waypoints + 1, MapScreen.layer(map, ItemMarkerLayer.class).c_());
    }

    // a command handed to the running map once the last animation is over (the map lets one run at a time)
    private static void command(ActivityMap map, Intent intent) throws Exception {
        // Real time rather than looper time, so the map's move from the previous command has
        // ended.
        Thread.sleep(3200);
        MapScreen.controller.newIntent(intent);
        MapScreen.idle(1000);
    }

    private static void assertCentre(ActivityMap map, double lat, double lon) {
        org.oscim.core.c centre = map.getMap().h().f();
        // A tolerance of 1e-3 degrees allows for rounding in the map's own position state.
        assertEquals(lat, centre.a(), 1e-3);
        assertEquals(lon, centre.b(), 1e-3);
    }
}
