/*
 * Checks TrackingData's static formatters under the metric setting and then the imperial setting,
 * and its running statistics when points are fed in one at a time through update.
 */
package sollerix.lib.tracking;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sollerix.lib.AppBase;
import sollerix.lib.settings.Preferences;

@RunWith(RobolectricTestRunner.class)
public class TrackingDataTest {

    @Test
    public void distancesAndSpeedUnitsFollowTheUnitSetting() {
        AppBase.getConfig();
        // 1234.4 rounds to whole metres; long distances get two decimals by default and one when
        // false is passed.
        assertEquals("1234 m", TrackingData.formatShortDistance(1234.4));
        assertEquals("1.23 km", TrackingData.formatLongDistance(1234.5));
        assertEquals("1.2 km", TrackingData.formatLongDistance(1234.5, false));
        assertEquals("km/h", TrackingData.getSpeedUnit());
        Preferences.getInstance().setStringPref("unitSystem", "1");
        Preferences.getInstance().setStringPref("speedSystem", "1");
        // Called after the preference changes so that the formatters use the new units.
        TrackingData.refresh();
        // 1000 m × 3.2808 is about 3281 ft; 1609.344 m is exactly one mile, and speed is shown as
        // a pace.
        assertEquals("3281 ft", TrackingData.formatElevation(1000));
        assertEquals("1.00 mi", TrackingData.formatLongDistance(1609.344));
        assertEquals("min/mi", TrackingData.getSpeedUnit());
    }

    @Test
    public void runningStatisticsOfTheRecording() {
        TrackingData data = new TrackingData();
        double[][] fixes = {{37.0, 100, 0}, {37.001, 120, 100000}, {37.002, 110, 200000}, {37.003, 110, 210000}};
        for (double[] fix : fixes) {
            TrackPoint point = new TrackPoint(fix[0], 22.0, fix[1]);
            point.setTime((long) fix[2]);
            data.update(point);
        }
        assertEquals(332.7, data.getDistanceValue(), 0.5);
        // Only the 100 → 120 climb counts; the 10 m drop does not.
        assertEquals(20, data.getAscent(), 1e-9);
        assertEquals(120, data.getMaxAltitude(), 0);
        assertEquals(100, data.getMinAltitude(), 0);
        // speeds from the steps: 1.11, 1.11 and 11.1 m/s, averaged over the fixes so far
        assertEquals(1.109 / 2, data.getMinSpeed(), 0.01);
        assertEquals((0 + 1.109 + 1.109 + 11.09) / 4, data.getSpeed(), 0.01);
        // 332.7 m over the 210 s from the first fix to the last.
        assertEquals(332.7 / 210, data.getAverageSpeed(), 0.01);
    }
}
