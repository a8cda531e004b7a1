/*
 * Checks the track smoother against a line of six points running east, with two side bumps. A
 * point is kept only when it lies off the line by more than the tolerance in metres. The test also
 * checks that the input list is left as it was and that the endpoints are kept.
 */
package sollerix.lib.gps.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.TrackPointList;

@RunWith(RobolectricTestRunner.class)
public class GpsSmootherTest {

    @Test
    public void pointsWithinTheToleranceOfTheLineAreDropped() {
        // along a parallel: a bump of about 3 m, one of about 22 m, then straight on
        double[] offsets = {0, 0.00003, 0, 0.0002, 0, 0};
        TrackPointList points = new TrackPointList();
        for (int i = 0; i < offsets.length; i++) {
            points.add(new TrackPoint(37.0 + offsets[i], 22.0 + i * 0.001));
        }
        TrackPointList smooth = GpsSmoother.smooth(5f, points);
        // At 5 m only the 3 m bump goes, so the 22 m point sits at index 2 of the result.
        assertEquals(5, smooth.size());
        assertSame(points.get(0), smooth.get(0));
        assertSame(points.get(3), smooth.get(2));
        assertSame(points.get(5), smooth.get(4));
        assertEquals(6, points.size());
        // 15 m still keeps the 22 m point and the two ends; 25 m leaves only the ends; 0 keeps all
        // six.
        assertEquals(3, GpsSmoother.smooth(15, points).size());
        assertEquals(2, GpsSmoother.smooth(25, points).size());
        assertEquals(6, GpsSmoother.smooth(0f, points).size());
        // two points stay two points
        TrackPointList two = new TrackPointList();
        two.add(points.get(0));
        two.add(points.get(1));
        // With only two points, both stay, whatever the tolerance.
        assertEquals(2, GpsSmoother.smooth(100f, two).size());
    }
}
