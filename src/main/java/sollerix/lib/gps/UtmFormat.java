/*
 * Projects WGS84 degrees to UTM with the transverse Mercator series. formatUtm chooses the zone,
 * including the Norway and Svalbard exceptions, computes the easting and northing relative to the
 * zone's central meridian, and takes the latitude band letter from band.
 */
package sollerix.lib.gps;

import java.util.Locale;

/**
 * WGS84 degrees as UTM text: zone and latitude band, then easting and northing in metres, e.g.
 * "34S 652345 4200123".
 */
public class UtmFormat
{
    /**
     * A is the semi-major axis of the WGS84 ellipsoid in metres, F is its flattening and K0 is the
     * UTM scale factor on the central meridian.
     */
    private static final double A = 6378137.0;
    private static final double F = 1 / 298.257223563;
    private static final double K0 = 0.9996;

    public static String formatUtm(double latitude, double longitude)
    {
        // Zones are six degrees wide, counted from 180°W. For example, longitude 23.7 gives
        // floor(203.7 / 6) + 1 = 34, and longitude 180 gives 61, which is capped to 60.
        int zone = (int) Math.floor((longitude + 180) / 6) + 1;
        if (zone > 60) zone = 60;
        // Exceptions of the grid: southern Norway and Svalbard.
        if (latitude >= 56 && latitude < 64 && longitude >= 3 && longitude < 12) zone = 32;
        if (latitude >= 72 && latitude < 84 && longitude >= 0 && longitude < 42)
            zone = longitude < 9 ? 31 : longitude < 21 ? 33 : longitude < 33 ? 35 : 37;

        // e2 is the first eccentricity squared and ep2 the second.
        double e2 = F * (2 - F);
        double ep2 = e2 / (1 - e2);
        double phi = Math.toRadians(latitude);
        // lambda is the longitude relative to the central meridian at zone*6-183 degrees, which is
        // 21° for zone 34.
        double lambda = Math.toRadians(longitude - (zone * 6 - 183));
        double sin = Math.sin(phi), cos = Math.cos(phi), tan = Math.tan(phi);

        double n = A / Math.sqrt(1 - e2 * sin * sin);
        double t = tan * tan;
        double c = ep2 * cos * cos;
        double a = cos * lambda;
        // m is the length of the meridian arc from the equator to the latitude.
        double m = A * ((1 - e2 / 4 - 3 * e2 * e2 / 64 - 5 * e2 * e2 * e2 / 256) * phi
                - (3 * e2 / 8 + 3 * e2 * e2 / 32 + 45 * e2 * e2 * e2 / 1024) * Math.sin(2 * phi)
                + (15 * e2 * e2 / 256 + 45 * e2 * e2 * e2 / 1024) * Math.sin(4 * phi)
                - (35 * e2 * e2 * e2 / 3072) * Math.sin(6 * phi));

        // The 500 000 m false easting keeps points west of the central meridian positive.
        double easting = K0 * n * (a + (1 - t + c) * a * a * a / 6
                + (5 - 18 * t + t * t + 72 * c - 58 * ep2) * Math.pow(a, 5) / 120) + 500000;
        double northing = K0 * (m + n * tan * (a * a / 2 + (5 - t + 9 * c + 4 * c * c) * Math.pow(a, 4) / 24
                + (61 - 58 * t + t * t + 600 * c - 330 * ep2) * Math.pow(a, 6) / 720));
        // Points south of the equator get the 10 000 000 m false northing.
        if (latitude < 0) northing += 10000000;

        return String.format(Locale.US, "%d%c %d %d", zone, band(latitude), Math.round(easting), Math.round(northing));
    }

    private static char band(double latitude)
    {
        String bands = "CDEFGHJKLMNPQRSTUVWX";
        int index = (int) Math.floor((latitude + 80) / 8);
        return bands.charAt(Math.max(0, Math.min(bands.length() - 1, index)));
    }
}
