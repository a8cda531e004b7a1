/*
 * Pins the text that coordinate formatting gives for each notation: decimal degrees, degrees with
 * decimal minutes, degrees with minutes and seconds, Greek grid metres and UTM. It also covers
 * rounding that carries into the next degree. The boolean argument picks the latitude letters N/S
 * over the longitude letters E/W.
 */
package sollerix.lib.gps;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import sollerix.lib.Shared.CoordinatesType;

public class CoordinateFormatTest {

    @Test
    public void degreesInEachNotation() {
        // Decimal degrees keep six places; the sign becomes the hemisphere letter.
        assertEquals("37.971500° N", CoordinateFormat.formatCoordinate(CoordinatesType.DD, 37.9715, true));
        assertEquals("73.985656° W", CoordinateFormat.formatCoordinate(CoordinatesType.DD, -73.985656, false));
        // 0.9715° × 60 = 58.29', shown with three places as 58.290.
        assertEquals("37° 58.290' N", CoordinateFormat.formatCoordinate(CoordinatesType.DMM, 37.9715, true));
        assertEquals("33° 51.408' S", CoordinateFormat.formatCoordinate(CoordinatesType.DMM, -33.8568, true));
        // 10° 59.9996' rounds up into the degrees
        assertEquals("11° 00.000' E", CoordinateFormat.formatCoordinate(CoordinatesType.DMM, 10 + 59.9996 / 60, false));
        // 58.29' gives 58' and 0.29 × 60 = 17.4", with one decimal place on the seconds.
        assertEquals("37° 58' 17.4\" N", CoordinateFormat.formatCoordinate(CoordinatesType.DMS, 37.9715, true));
        assertEquals("73° 59' 08.4\" W", CoordinateFormat.formatCoordinate(CoordinatesType.DMS, -73.985656, false));
        // 10° 59' 59.96" rounds up into the degrees
        assertEquals("11° 00' 00.0\" E", CoordinateFormat.formatCoordinate(CoordinatesType.DMS, 10 + 59 / 60.0 + 59.96 / 3600, false));
    }

    @Test
    public void egsaGridMetres() {
        CoordinateConverter.Cartesian grid = new CoordinateConverter().wgs84ToGrid(37.9715, 23.7263);
        // Grid metres are printed as a whole number: 475810.4 gives 475810.
        assertEquals("475810", CoordinateFormat.formatCoordinate(CoordinatesType.EGSA, 475810.4, true));
        assertEquals(4202400, Long.parseLong(CoordinateFormat.formatCoordinate(CoordinatesType.EGSA, grid.y, false)), 50);
        assertEquals(475810, Long.parseLong(CoordinateFormat.formatCoordinate(CoordinatesType.EGSA, grid.x, true)), 50);
    }

    @Test
    public void utmZoneBandEastingNorthing() {
        // The zone is floor((23.7263 + 180) / 6) + 1 = 34; the letter after it is the latitude
        // band.
        assertEquals("34S 739477 4206160", UtmFormat.formatUtm(37.9715, 23.7263));
        assertEquals("56H 334901 6252289", UtmFormat.formatUtm(-33.8568, 151.2153));
        // On the equator at zone 31's central meridian of 3°E, the easting is exactly 500000 and
        // the northing is 0.
        assertEquals("31N 500000 0", UtmFormat.formatUtm(0, 3));
        // southern Norway lies in the widened zone 32
        assertEquals("32V", UtmFormat.formatUtm(60, 5).substring(0, 3));
    }
}
