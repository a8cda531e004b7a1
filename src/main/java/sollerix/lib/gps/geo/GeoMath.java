package sollerix.lib.gps.geo;

/**
 * Web Mercator tile numbers (fractional) for degrees and back, at a zoom level of 2^zoom tiles per
 * side.
 */
public class GeoMath
{
    public static double tileX(int zoom, double longitude)
    {
        return (longitude + 180) / 360 * (1 << zoom);
    }

    public static double tileY(int zoom, double latitude)
    {
        double phi = Math.toRadians(latitude);
        return (1 - Math.log(Math.tan(phi) + 1 / Math.cos(phi)) / Math.PI) / 2 * (1 << zoom);
    }

    public static double tileXToLongitude(int zoom, double tileX)
    {
        return tileX / (1 << zoom) * 360 - 180;
    }

    public static double tileYToLatitude(int zoom, double tileY)
    {
        double n = Math.PI - 2 * Math.PI * tileY / (1 << zoom);
        return Math.toDegrees(Math.atan(Math.sinh(n)));
    }
}
