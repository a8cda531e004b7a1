/*
 * Round-trips one track and one waypoint through ExchangeFormat export and import for GPX and KMZ,
 * and reads a hand-written KML file. setUp adds the fixtures to track and waypoint lists loaded
 * when the test object is built. roundTrip exports them under the base name "ridge" and imports
 * the written path. assertSameItems checks the values both formats must keep, with times checked
 * only where the format carries them.
 */
package sollerix.lib.exchange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import sollerix.lib.AppBase;
import sollerix.lib.Shared.ExchangeFile;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.TrackList;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.Waypoint;
import sollerix.lib.tracking.WaypointList;

@RunWith(RobolectricTestRunner.class)
public class ExchangeFormatTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private TrackList tracks = TrackList.loadAll();
    private WaypointList waypoints = WaypointList.loadAll();

    @Before
    public void setUp() {
        AppBase.getConfig();
        Track track = new Track();
        track.setName("Ridge");
        for (int i = 0; i < 3; i++) {
            // Points step 0.001 in latitude, 0.002 in longitude and 25.5 in altitude, so the third
            // lands at 37.102, 22.304, 551.
            TrackPoint point = new TrackPoint(37.1 + i * 0.001, 22.3 + i * 0.002, 500 + i * 25.5);
            // Points are one minute apart, giving 120 seconds from first to last.
            point.setTime(1682928000000L + i * 60000);
            track.getPoints().add(point);
        }
        tracks.add(track);
        Waypoint waypoint = new Waypoint(37.2, 22.5, 812);
        waypoint.setName("Hut");
        waypoint.setComment("open in summer");
        waypoints.add(waypoint);
    }

    private ExchangeFormat.ImportResult roundTrip(ExchangeFile type) {
        String path = ExchangeFormat.exportFile(type, null, tracks, waypoints, "ridge");
        // The returned path must end in the base name plus the format's extension.
        assertTrue(path, path.endsWith("ridge" + type.getExtension()));
        return ExchangeFormat.importFrom(Uri.fromFile(new File(path)), context);
    }

    private void assertSameItems(ExchangeFormat.ImportResult result, boolean withTimes) {
        Track track = result.getTracks().get(0);
        assertEquals(1, result.getTracks().size());
        assertEquals("Ridge", track.getName());
        assertEquals(3, track.getPoints().size());
        TrackPoint last = track.getPoints().get(2);
        assertEquals(37.102, last.getLatitude(), 1e-6);
        assertEquals(22.304, last.getLongitude(), 1e-6);
        assertEquals(551, last.getAltitude(), 0.05);
        // Ascent is the two climbs of 25.5, giving 51.
        assertEquals(51, track.getAscent(), 0.1);
        // The KMZ round trip is checked without times, so its duration is expected to be 0.
        assertEquals(withTimes ? 120 : 0, track.getDuration());
        Waypoint waypoint = result.getWaypoints().get(0);
        assertEquals("Hut", waypoint.getName());
        assertEquals("open in summer", waypoint.getComment());
        assertEquals(812, waypoint.getAltitude(), 0);
        assertEquals(22.5, waypoint.getLongitude(), 1e-6);
    }

    @Test
    public void gpxKeepsPointsTimesAndWaypoints() {
        assertSameItems(roundTrip(ExchangeFile.GPX), true);
    }

    @Test
    public void kmzPackedFileReadsBack() {
        assertSameItems(roundTrip(ExchangeFile.KMZ), false);
    }

    @Test
    public void kmlPlacemarksInFoldersAndCoordinatesWithoutAltitude() throws Exception {
        File file = new File(context.getCacheDir(), "nested.kml");
        // One placemark with a point sits directly in a folder; another, nested a folder deeper,
        // holds a line inside MultiGeometry. Coordinates are given as longitude,latitude, with
        // altitude optional.
        Files.write(file.toPath(), ("<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document><Folder><name>f</name>"
                + "<Placemark><name>Spring</name><Point><coordinates>22.1,37.3</coordinates></Point></Placemark>"
                + "<Folder><Placemark><name>Path</name><MultiGeometry><LineString><coordinates>\n22.1,37.3,10 22.2,37.4,20\n"
                + "</coordinates></LineString></MultiGeometry></Placemark></Folder></Folder></Document></kml>").getBytes("UTF-8"));
        ExchangeFormat.ImportResult result = ExchangeFormat.importFrom(Uri.fromFile(file), context);
        assertEquals("Spring", result.getWaypoints().get(0).getName());
        assertEquals(37.3, result.getWaypoints().get(0).getLatitude(), 1e-9);
        // A point given without altitude reads back with altitude 0.
        assertEquals(0, result.getWaypoints().get(0).getAltitude(), 0);
        assertEquals(2, result.getTracks().get(0).getPoints().size());
        assertEquals(20, result.getTracks().get(0).getMaxAltitude(), 0);
        // The extent spans both placemarks, and its max latitude of 37.4 comes from the line's
        // second point.
        assertEquals(37.4, result.getExtent().getMaxLatitude(), 1e-9);
        // a file of another type is not read
        File text = new File(context.getCacheDir(), "notes.txt");
        Files.write(text.toPath(), "<kml/>".getBytes("UTF-8"));
        // The import gives null even though the content is KML, so the .txt name decides.
        assertNull(ExchangeFormat.importFrom(Uri.fromFile(text), context));
    }
}
