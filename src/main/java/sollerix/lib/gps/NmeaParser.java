/*
 * Turns one NMEA sentence into a GpsFix. It checks the GSA type and, when a '*' is present, the
 * checksum, then splits the fields and reads the fix type, the number of used satellites and the
 * three DOP values. Numeric fields that cannot be read become 0.
 */
package sollerix.lib.gps;

/**
 * Reads the dilution of precision out of NMEA GSA sentences ($GPGSA, $GNGSA, ...).
 */
public class NmeaParser
{
    /**
     * Null for any other sentence, for a bad checksum and for a receiver without a fix.
     */
    public static GpsManager.GpsFix parse(String sentence)
    {
        if (sentence == null) return null;
        sentence = sentence.trim();
        // Characters 3 to 5 hold the sentence type, after the '$' and the two-letter talker, so
        // both $GPGSA and $GNGSA pass.
        if (sentence.length() < 7 || sentence.charAt(0) != '$' || !sentence.startsWith("GSA", 3)) return null;

        int star = sentence.indexOf('*');
        if (star > 0)
        {
            int sum = 0;
            // The checksum is the XOR of every character between '$' and '*', compared with the
            // two hex digits after the '*'. A sentence without a '*' skips the check.
            for (int i = 1; i < star; i++) sum ^= sentence.charAt(i);
            try
            {
                if (Integer.parseInt(sentence.substring(star + 1, Math.min(star + 3, sentence.length())), 16) != sum) return null;
            }
            catch (NumberFormatException e)
            {
                return null;
            }
            sentence = sentence.substring(0, star);
        }

        // $--GSA,mode,fix,sv1..sv12,pdop,hdop,vdop
        String[] fields = sentence.split(",", -1);
        // Splitting with a limit of -1 keeps trailing empty fields, so a sentence ending in empty
        // DOP fields still has 18 entries.
        if (fields.length < 18) return null;
        GpsManager.GpsFix fix = new GpsManager.GpsFix();
        fix.fixType = parseInt(fields[2]);
        if (fix.fixType < 2) return null;
        // Slots 3 to 14 hold up to twelve satellite ids, and each non-empty slot counts; for
        // example, ids in five slots give satellitesUsed 5.
        for (int i = 3; i < 15; i++)
            if (fields[i].length() > 0) fix.satellitesUsed++;
        fix.pdop = parseDouble(fields[15]);
        fix.hdop = parseDouble(fields[16]);
        fix.vdop = parseDouble(fields[17]);
        fix.time = System.currentTimeMillis();
        return fix;
    }

    private static int parseInt(String value)
    {
        try
        {
            return Integer.parseInt(value);
        }
        catch (NumberFormatException e)
        {
            return 0;
        }
    }

    private static double parseDouble(String value)
    {
        try
        {
            return Double.parseDouble(value);
        }
        catch (NumberFormatException e)
        {
            return 0;
        }
    }
}
