package sollerix.lib.gps;

import sollerix.lib.Shared;

import java.util.Locale;

/**
 * One coordinate as text in the chosen notation. EGSA values are grid metres, all others degrees.
 */
public class CoordinateFormat
{
    public static String formatCoordinate(Shared.CoordinatesType type, double value, boolean latitude)
    {
        if (type == Shared.CoordinatesType.EGSA)
            return String.format(Locale.US, "%.0f", value);

        char hemisphere = latitude ? (value < 0 ? 'S' : 'N') : (value < 0 ? 'W' : 'E');
        double degrees = Math.abs(value);
        if (type == Shared.CoordinatesType.DMM)
        {
            long thousandths = Math.round(degrees * 60000);
            return String.format(Locale.US, "%d° %06.3f' %c", thousandths / 60000, thousandths % 60000 / 1000.0, hemisphere);
        }
        if (type == Shared.CoordinatesType.DMS)
        {
            // Rounded to tenths of a second first, so 59.96" carries over into the minutes.
            long tenths = Math.round(degrees * 36000);
            return String.format(Locale.US, "%d° %02d' %04.1f\" %c", tenths / 36000, tenths / 600 % 60,
                    tenths % 600 / 10.0, hemisphere);
        }
        return String.format(Locale.US, "%.6f° %c", degrees, hemisphere);
    }
}
