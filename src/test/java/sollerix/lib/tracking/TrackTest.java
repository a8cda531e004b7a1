/*
 * Builds Tracks in memory from rows of latitude, altitude, time and an optional speed along
 * meridian 22°, and checks what computeStats derives from them: ascent and descent, altitude
 * extremes, grades, vertical speed, duration, distance and speeds. It also checks that a second
 * computeStats call keeps the first results.
 */
package sollerix.lib.tracking;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sollerix.lib.AppBase;

@RunWith(RobolectricTestRunner.class)
public class TrackTest {

    /**
     * Each row is latitude, altitude, time in ms and an optional speed in m/s. The longitude is
     * fixed, so 0.001° steps in latitude are about 110.9 m apart.
     */
    private static Track track(double[][] points) {
        AppBase.getConfig();
        Track track = new Track();
        for (double[] values : points) {
            TrackPoint point = new TrackPoint(values[0], 22.0, values[1]);
            point.setTime((long) values[2]);
            if (values.length > 3) {
                point.setSpeed((float) values[3]);
            }
            track.getPoints().add(point);
        }
        return track;
    }

    @Test
    public void climbsAndDropsGoToAscentAndDescent() {
        // up 30, down 50, up 5: all below sea level
        Track track = track(new double[][]{{37.0, -100, 0}, {37.001, -70, 60000}, {37.002, -120, 120000},
                {37.003, -115, 180000}});
        track.computeStats(10);
        // Climbs of 30 and 5 add to 35; the single drop gives 50.
        assertEquals(35, track.getAscent(), 1e-9);
        assertEquals(50, track.getDescent(), 1e-9);
        assertEquals(-70, track.getMaxAltitude(), 1e-9);
        assertEquals(-120, track.getMinAltitude(), 1e-9);
        // the steepest climb and drop over about 111 m steps, and per second
        assertEquals(-30 * 100 / 110.9, track.getMinGrade(), 0.1);
        assertEquals(50 * 100 / 110.9, track.getMaxGrade(), 0.1);
        // 30 m over the 60 s between points is 0.5 m/s.
        assertEquals(-0.5, track.getMinVerticalSpeed(), 1e-9);
    }

    @Test
    public void speedsAndDurationComeFromThePointTimes() {
        Track track = track(new double[][]{{37.0, 0, 0, 1.5}, {37.001, 0, 100000, 12}, {37.002, 0, 200000, 0.05},
                {37.003, 0, 300000, 3}});
        track.computeStats(10);
        // 300000 ms between the first and last points gives 300 s.
        assertEquals(300, track.getDuration());
        // Three steps of about 110.9 m.
        assertEquals(332.7, track.getDistance(), 0.5);
        assertEquals(332.7 / 300, track.getAverageSpeed(), 0.01);
        // 12 m/s is above the limit and 0.05 m/s counts as standing
        assertEquals(3, track.getMaxSpeed(), 1e-6);
        assertEquals(1.5, track.getMinSpeed(), 1e-6);
        // the statistics are computed once
        track.getPoints().clear();
        track.computeStats(10);
        assertEquals(300, track.getDuration());
    }

    @Test
    public void pointsWithoutTimesHaveNoDurationOrSpeed() {
        Track track = track(new double[][]{{37.0, 10, 0}, {37.001, 10, 0}});
        track.computeStats(10);
        // Both times are 0, so the duration and average speed stay 0 instead of dividing by zero,
        // while the distance is still counted.
        assertEquals(0, track.getDuration());
        assertEquals(0, track.getAverageSpeed(), 0);
        assertEquals(110.9, track.getDistance(), 0.5);
    }
}
