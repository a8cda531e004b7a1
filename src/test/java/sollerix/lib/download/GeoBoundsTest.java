/*
 * Checks GeoBounds on a single box, latitude 37.0 to 37.2 and longitude 22.0 to 22.4: padding
 * around its centre, parsing from text and JSON, validity and the point-in-box test. assertBox
 * compares the four edges in the order min latitude, min longitude, max latitude, max longitude,
 * with a tolerance of 1e-6.
 */
package sollerix.lib.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sollerix.lib.tracking.TrackPoint;

@RunWith(RobolectricTestRunner.class)
public class GeoBoundsTest {
    /**
     * The constructor takes min latitude, min longitude, max latitude and max longitude, so the
     * box is 0.2 tall and 0.4 wide.
     */
    private static final GeoBounds BOX = new GeoBounds(37.0, 22.0, 37.2, 22.4);

    private static void assertBox(double minLat, double minLon, double maxLat, double maxLon, GeoBounds bounds) {
        assertEquals(minLat, bounds.getMinLatitude(), 1e-6);
        assertEquals(minLon, bounds.getMinLongitude(), 1e-6);
        assertEquals(maxLat, bounds.getMaxLatitude(), 1e-6);
        assertEquals(maxLon, bounds.getMaxLongitude(), 1e-6);
    }

    @Test
    public void paddingGrowsTheBoxAroundItsCentreUpToHalfItsSize() {
        // a fraction adds that share of the size, half on each side
        assertBox(36.98, 21.96, 37.22, 22.44, BOX.padded(0.2));
        // any larger factor (the download's copyPadded passes 1000) stops at 1.5 times the size
        assertBox(36.95, 21.9, 37.25, 22.5, BOX.padded(3));
        // With 3 the growth is capped at half the size, a quarter on each side: 0.05 in latitude
        // and 0.1 in longitude, giving 36.95 to 37.25 and 21.9 to 22.5. copyPadded lands on the
        // same box.
        assertBox(36.95, 21.9, 37.25, 22.5, BOX.copyPadded());
    }

    @Test
    public void textAndJsonFormsParseOnlyWithFourNonZeroValues() throws Exception {
        // Surrounding spaces are accepted, and the toString output parses back to the same box.
        assertBox(37.0, 22.0, 37.2, 22.4, GeoBounds.fromString(" " + BOX.toString() + " "));
        // Spaces around values are allowed, and anything after the fourth value is ignored.
        assertBox(37.0, 22.0, 37.2, 22.4, GeoBounds.fromString("37.0, 22.0 ,37.2,22.4,extra"));
        assertNull(GeoBounds.fromString("37.0,22.0,37.2"));
        // Four zeros parse as numbers but are refused, as are too few values, non-numeric values
        // and empty input.
        assertNull(GeoBounds.fromString("0,0,0,0"));
        assertNull(GeoBounds.fromString("37.0,x,37.2,22.4"));
        assertNull(GeoBounds.fromString(""));
        assertBox(37.06, 22.355, 37.085, 22.385,
                GeoBounds.fromJson(new JSONObject("{\"miny\":37.06,\"minx\":22.355,\"maxy\":37.085,\"maxx\":22.385}")));
        // JSON needs all four keys: miny and minx are the minimum latitude and longitude, maxy and
        // maxx the maximums.
        assertNull(GeoBounds.fromJson(new JSONObject("{\"miny\":37.06,\"minx\":22.355,\"maxy\":37.085}")));
        // A single zero edge is enough to make a box invalid.
        assertFalse(new GeoBounds(0, 22.0, 37.2, 22.4).isValid());
        assertTrue(BOX.isValid());
    }

    @Test
    public void pointsOnTheBorderAreInside() {
        // A corner point counts as inside, so the edges are inclusive.
        assertTrue(BOX.containsPoint(new TrackPoint(37.0, 22.4)));
        assertTrue(BOX.containsPoint(new TrackPoint(37.1, 22.2)));
        // A point just past the top edge, or just past the left edge, is outside.
        assertFalse(BOX.containsPoint(new TrackPoint(37.21, 22.2)));
        assertFalse(BOX.containsPoint(new TrackPoint(37.1, 21.99)));
        // A null point is reported as outside.
        assertFalse(BOX.containsPoint(null));
    }
}
