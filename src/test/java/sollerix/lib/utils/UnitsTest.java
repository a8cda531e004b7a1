/*
 * Runs under Robolectric and checks Units.parseColor on several colour forms: six-digit hex with
 * or without '#', eight-digit hex with alpha, and colour names. An unknown name, a wrong digit
 * count and null must each return the fallback.
 */
package sollerix.lib.utils;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnitsTest {

    @Test
    public void trackColoursAreReadInEachFormTheFilesUse() {
        int fallback = 0xFF123456;
        assertEquals(0xFFFF0000, Units.parseColor("#FF0000", fallback));
        // without '#', with alpha, and the Garmin display colours
        assertEquals(0xFF00FF00, Units.parseColor("00ff00", fallback));
        // Eight digits are read alpha first, so 0x80 is the alpha and FF0000 is red.
        assertEquals(0x80FF0000, Units.parseColor("80FF0000", fallback));
        assertEquals(0xFF8B0000, Units.parseColor(" DarkRed ", fallback));
        assertEquals(Color.MAGENTA, Units.parseColor("Magenta", fallback));
        assertEquals(fallback, Units.parseColor("Sunset", fallback));
        // Five digits fit neither the six-digit nor the eight-digit form.
        assertEquals(fallback, Units.parseColor("#12345", fallback));
        assertEquals(fallback, Units.parseColor(null, fallback));
    }
}
