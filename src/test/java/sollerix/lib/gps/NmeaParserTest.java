/*
 * Pins which NMEA sentences the parser accepts. Only a well-formed GSA sentence from any talker,
 * with a fix and a matching or absent checksum, gives a result. That result holds the fix type,
 * the count of satellites used and the three dilutions of precision; anything else gives null.
 */
package sollerix.lib.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class NmeaParserTest {

    @Test
    public void gsaSentenceGivesTheDilutionsOfPrecision() {
        // After the mode and the fix type come twelve satellite slots, five of them filled, then
        // PDOP, HDOP and VDOP.
        GpsManager.GpsFix fix = NmeaParser.parse("$GPGSA,A,3,04,05,,09,12,,,24,,,,,2.5,1.3,2.1*39\r\n");
        assertEquals(3, fix.fixType);
        assertEquals(5, fix.satellitesUsed);
        assertEquals(2.5, fix.getPdop(), 0);
        assertEquals(1.3, fix.hdop, 0);
        assertEquals(2.1, fix.vdop, 0);
        // other talkers, and no checksum
        assertEquals(1.3, NmeaParser.parse("$GNGSA,A,2,04,,,,,,,,,,,,2.5,1.3,2.1").hdop, 0);
    }

    @Test
    public void otherSentencesBadChecksumsAndNoFixGiveNothing() {
        // Same sentence, but the checksum differs in its last digit.
        assertNull(NmeaParser.parse("$GPGSA,A,3,04,05,,09,12,,,24,,,,,2.5,1.3,2.1*38"));
        // Fix type 1 means no fix.
        assertNull(NmeaParser.parse("$GPGSA,A,1,,,,,,,,,,,,,,,"));
        // A GGA sentence is not GSA, so it gives nothing even with its checksum.
        assertNull(NmeaParser.parse("$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47"));
        // Cut short before the dilution fields.
        assertNull(NmeaParser.parse("$GPGSA,A,3,04"));
        assertNull(NmeaParser.parse(null));
    }
}
