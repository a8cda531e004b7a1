package sollerix.lib.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class CoordinateConverterTest {

    private final CoordinateConverter converter = new CoordinateConverter();

    @Test
    public void wgs84PointsInGreeceMapToGreekGrid() {
        // Acropolis of Athens and the White Tower of Thessaloniki in EGSA87 metres
        CoordinateConverter.Cartesian athens = converter.wgs84ToGrid(37.9715, 23.7263);
        assertEquals(475810, athens.x, 50);
        assertEquals(4202400, athens.y, 50);
        CoordinateConverter.Cartesian thessaloniki = converter.wgs84ToGrid(40.6401, 22.9444);
        assertEquals(410590, thessaloniki.x, 50);
        assertEquals(4499055, thessaloniki.y, 50);
        // the central meridian 24°E lies at the false easting
        assertEquals(500000, converter.wgs84ToGrid(38, 24).x, 200);
    }

    @Test
    public void pointsOutsideGreeceHaveNoGridCoordinate() {
        assertNull(converter.wgs84ToGrid(45, 24));
        assertNull(converter.wgs84ToGrid(38, 31));
    }
}
