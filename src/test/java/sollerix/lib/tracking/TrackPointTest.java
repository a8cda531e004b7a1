/*
 * Checks TrackPoint on its own: distance and bearing between points, a parcel round trip through
 * an Intent that must keep the time, distance, work value and GPS quality figures, and the 50 m
 * accuracy limit together with the same-location and duplicate comparisons.
 */
package sollerix.lib.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sollerix.lib.gps.GpsManager;
import sollerix.lib.gps.GpsStatus;

@RunWith(RobolectricTestRunner.class)
public class TrackPointTest {

    @Test
    public void distanceAndBearingBetweenPoints() {
        TrackPoint origin = new TrackPoint(37.0, 22.0);
        // one thousandth of a degree of latitude is about 111 m, due north
        assertEquals(110.9, origin.distanceTo(new TrackPoint(37.001, 22.0)), 0.5);
        assertEquals(0, origin.bearingTo(new TrackPoint(37.001, 22.0)), 0.01);
        assertEquals(90, origin.bearingTo(new TrackPoint(37.0, 22.001)), 0.01);
        // A point due west comes back as -90, not 270.
        assertEquals(-90, origin.bearingTo(new TrackPoint(37.0, 21.999)), 0.01);
    }

    @Test
    public void parcelKeepsTheFixQualityAndWorkValues() {
        TrackPoint point = new TrackPoint(37.2, 22.1, 640.5);
        point.setTime(1682928000000L);
        point.setAccuracy(4);
        point.setDistance(12.5f);
        point.setValue2(7);
        GpsManager.GpsFix fix = new GpsManager.GpsFix();
        fix.pdop = 1.8;
        fix.hdop = 0.9;
        fix.fixType = 3;
        // The two GpsStatus figures come back as the total satellite count (11) and the count used
        // (8).
        point.setGpsInfo(fix, new GpsStatus(11, 8));
        Intent intent = new Intent().putExtra("point", point);
        Parcel parcel = Parcel.obtain();
        // The whole Intent is written to a Parcel and rebuilt, so the point really passes through
        // its own writing and reading code.
        intent.writeToParcel(parcel, 0);
        // Rewinds the parcel; without this, reading would start at the end of the written data.
        parcel.setDataPosition(0);
        Intent read = Intent.CREATOR.createFromParcel(parcel);
        // The extras bundle needs a class loader that knows TrackPoint, otherwise
        // getParcelableExtra cannot rebuild the point.
        read.setExtrasClassLoader(TrackPoint.class.getClassLoader());

        TrackPoint copy = read.getParcelableExtra("point");
        assertEquals(37.2, copy.getLatitude(), 0);
        assertEquals(640.5, copy.getAltitude(), 0);
        assertEquals(1682928000000L, copy.getTime());
        assertEquals(12.5f, copy.getDistance(), 0);
        // The work value set with setValue2 is read back through hasWorkType after the round trip.
        assertTrue(copy.hasWorkType(3));
        assertFalse(copy.hasWorkType(1));
        assertEquals(1.8, copy.getPdop(), 0);
        assertEquals(0.9, copy.getHdop(), 0);
        assertEquals(11, copy.getSatellites());
        assertEquals(8, copy.getSatellitesUsed());
    }

    @Test
    public void fixesLessAccurateThan50MetresAreNotAccurate() {
        TrackPoint point = new TrackPoint(37.0, 22.0);
        // A point with no accuracy set counts as accurate; 50 m is still accurate, and 51 m is
        // not.
        assertTrue(point.isAccurate());
        point.setAccuracy(50);
        assertTrue(point.isAccurate());
        point.setAccuracy(51);
        assertFalse(point.isAccurate());
        // The copy constructor keeps the location, but the original's time is then changed, and
        // the test expects that alone to stop the two from being duplicates.
        TrackPoint again = new TrackPoint(point);
        assertTrue(again.isSameLocation(point));
        point.setTime(1);
        assertFalse(again.isDuplicateOf(point));
    }
}
