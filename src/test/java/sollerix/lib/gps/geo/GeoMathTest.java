/*
 * Checks the conversion between degrees and map tile numbers both ways. The fraction of a tile
 * number is the position inside that tile, and the whole part is the tile itself. The corners of
 * the tile grid are checked too.
 */
package sollerix.lib.gps.geo;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GeoMathTest {

    @Test
    public void tileNumbersOfAPointAndBack() {
        // Mystras lies in the tiles the map server stores: 14/9210/6372 and 12/2302/1593
        assertEquals(9210.0836, GeoMath.tileX(14, 22.37), 1e-4);
        assertEquals(6372.5842, GeoMath.tileY(14, 37.08), 1e-4);
        // Cutting off the fraction at zoom 12 gives the tile that holds the point.
        assertEquals(2302, (int) GeoMath.tileX(12, 22.37));
        assertEquals(1593, (int) GeoMath.tileY(12, 37.08));
        assertEquals(22.37, GeoMath.tileXToLongitude(14, 9210.0836), 1e-5);
        assertEquals(37.08, GeoMath.tileYToLatitude(14, 6372.5842), 1e-5);
        // the corners of the world
        assertEquals(-180, GeoMath.tileXToLongitude(3, 0), 0);
        // Tile row 0 starts at the grid's northern limit, about 85.0511°.
        assertEquals(85.0511, GeoMath.tileYToLatitude(3, 0), 1e-4);
        // At zoom 3 there are 2^3 = 8 rows, so the equator falls on row 4.
        assertEquals(4, GeoMath.tileY(3, 0), 1e-9);
    }
}
