/*
 * Converts geographic coordinates between two ellipsoidal datums and projects them onto a flat
 * grid with a false easting and a scale factor. wgs84ToGrid checks degree bounds and calls
 * transformDatum, which turns radians into earth-centred XYZ on the source datum, shifts by the
 * difference of the two datums' offsets, and iterates back to latitude and longitude on the
 * target. toGrid takes those angles in degrees and evaluates series expansions to get easting and
 * northing. Datum values come from setDatum, which fills a fresh DatumParams on each call.
 */
package sollerix.lib.gps;

public class CoordinateConverter {

    /**
     * Math.asin yields NaN outside [-1, 1]. sphericalAngles calls this only when |z| < radius,
     * which keeps the argument inside that range.
     */
    static double arcSin(double value) {
        return Math.asin(value);
    }

    private enum DatumType {GR87, WGS84};

    /**
     * Ellipsoid and projection constants for one datum. setDatum fills every field, and the
     * methods here read angles in radians against them.
     */
    class DatumParams {

        double semiMajorAxis;
        double eccentricitySq;
        double flattening;
        double secondEccentricitySq;
        double shiftX;
        double shiftY;
        double shiftZ;
        double falseEasting;
        double originLatitude;
        double scaleFactor;

    }

    /**
     * Holds angles in radians when filled by sphericalAngles or iterativeAngles.
     */
    public class GeoPoint {
        public double latitude;
        public double longitude;
    }

    /**
     * Holds either earth-centred XYZ metres (from toCartesian) or easting in x and northing in y
     * (from toGrid), where z stays unused.
     */
    public class Cartesian {
        public double x;
        public double y;
        public double z;
    }

    /**
     * Meridian arc length from the equator to a latitude in radians: a(1 - e²) times a series in
     * powers of eccentricitySq, with sine terms at 2, 4, 6 and 8 times the latitude. Here e is
     * already the squared eccentricity, so e4 is its fourth power. At latitude 0 every term is
     * zero, so the result is 0.
     */
    double meridianArc(double latitude, DatumParams datum) {
       double e = datum.eccentricitySq;
       double e2 = e * e;
       double e3 = e2 * e;
       double e4 = e3 * e;
       double a = datum.semiMajorAxis * (1.0 - e);

       double s0 = (1.0 + 0.75 * e + 0.703125 * e2 + 0.68359375 * e3 + 0.67291259765625 * e4) * latitude;
       double s1 = (e * 0.375 + 0.46875 * e2 + 0.5126953125 * e3 + 0.538330078125 * e4) * Math.sin(2.0 * latitude);
       double s2 = (e2 * 0.05859375 + 0.1025390625 * e3 + 0.25 * e4) * Math.sin(4.0 * latitude);
       double s3 = (0.0113932291666667 * e3 + 0.025634765625 * e4) * Math.sin(6.0 * latitude);
       double s4 = 0.00240855150477123 * e4 * Math.sin(8.0 * latitude);

       return a*(s0 - s1 + s2 - s3 + s4);
    }

    /**
     * Takes and returns radians. No ellipsoidal height is carried, so each point is treated as
     * lying on the source ellipsoid.
     */
    public GeoPoint transformDatum(double latitude, double longitude, DatumType initialDatum, DatumType finalDatum) {
        Cartesian cartesian = new Cartesian();
        GeoPoint point = new GeoPoint();

        DatumParams initial = new DatumParams();
        DatumParams finaldtm = new DatumParams();

        setDatum(initial, initialDatum);
        setDatum(finaldtm, finalDatum);

        toCartesian(latitude, longitude, cartesian, initial);
        // Adding the source offsets and removing the target offsets moves the point between
        // datums. For WGS84 to GR87 the source offsets are zero, so x gains 199.72, y loses 74.03
        // and z loses 246.02.
        cartesian.x = cartesian.x + initial.shiftX - finaldtm.shiftX;
        cartesian.y = cartesian.y + initial.shiftY - finaldtm.shiftY;
        cartesian.z = cartesian.z + initial.shiftZ - finaldtm.shiftZ;
        iterativeAngles(cartesian.x, cartesian.y, cartesian.z, point, finaldtm);

        return point;
    }

    /**
     * Takes degrees and returns easting in x and northing in y, or null when the result falls
     * outside the accepted window.
     */
    public Cartesian toGrid(double latitude, double longitude) {
        Cartesian xy = new Cartesian();

        // Define Datum (here for GR87)
        DatumParams datum = new DatumParams();

        // Latitude must be in radians before the tangent, cosine and series terms below use it.
        latitude *= (Math.PI / 180.0);
        setDatum(datum, DatumType.GR87);

        // Initialize
        xy.x = 0;
        xy.y = 0;

        //  Convert lat and long to radians, and get difference from the origin longitude (24deg)
        longitude *= (Math.PI / 180.0);
        longitude -= datum.originLatitude;

        // Precalculate terms
        double t = Math.tan(latitude);

        // c is eccentricitySq/(1 - eccentricitySq) times cos²(latitude), and agf is the longitude
        // difference scaled by cos(latitude). Both feed the higher-order terms of the series.
        double c = datum.eccentricitySq * Math.cos(latitude) * Math.cos(latitude) / (1 - datum.eccentricitySq);
        double agf = longitude * Math.cos(latitude);
        double n = primeVerticalRadius(Math.sin(latitude), datum);
        double m = meridianArc(latitude, datum);

        // Easting is agf·k0·N·(1 + (1 - t² + c)agf²/6 + (5 - 18t² + t⁴ + 14c - 58t²c)agf⁴/120),
        // after which the false easting is added. A point where agf is 0 therefore gets exactly
        // 500000.
        xy.x = ((5 - 18 * t * t + t * t * t * t + 14 * c - 58 * t * t * c) * agf * agf / 120
                + (1 - t * t + c) / 6)
                * agf * agf + 1;
        xy.x *= agf;
        xy.x = xy.x * datum.scaleFactor * n;
        xy.x += datum.falseEasting;

        // Northing is the meridian arc plus even-power terms in agf, all scaled by k0 below. At
        // agf = 0 it reduces to scaleFactor times meridianArc, with no offset added.
        xy.y = m + n * t / 2 * agf * agf
               + (c * (4 * c) + (5 - t * t + 9 * c)) * (n * t / 24) * agf * agf * agf * agf
                + agf * ((61 - t * (58 * t)) * (n * t / 720) * agf * agf * agf * agf * agf);
        xy.y *= datum.scaleFactor;

        // Results outside these easting and northing limits become null, which wgs84ToGrid passes
        // on unchanged.
        if (xy.x < 0 || xy.x > 1100000)
            return null;
        if (xy.y < 3800000 || xy.y > 4700000)
            return null;
        return xy;
    }

    /**
     * First guess of the angles on a sphere of the given radius. Latitude is clamped to ±π/2 once
     * |z| reaches the radius. For |x| ≤ 0.001, longitude is +π/2 when y > 0 and -π/2 otherwise.
     * For negative x, the result is replaced by π minus it.
     */
    void sphericalAngles(double x, double y, double z, GeoPoint point, double radius) {

        // Calculate latitude
        if (Math.abs(z) < radius) {
            point.latitude = arcSin(z / radius);
        } else {
            if (z > 0) {
                point.latitude = Math.PI / 2;
            } else {
                point.latitude = -Math.PI / 2;
            }
        }

        // Calculate longitude
        if (Math.abs(x) > 0.001) {
            point.longitude = Math.atan(y / x);
        } else {
            if (y > 0) {
                point.longitude = Math.PI / 2;
            } else {
                point.longitude = -Math.PI / 2;
            }
        }

        if (x < 0) {
            point.longitude = Math.PI - point.longitude;
        }
    }

    /**
     * Longitude comes only from sphericalAngles. Latitude starts at atan((1 + e'²)z/p), where p is
     * the distance from the z axis. It is then refined by recomputing N and latitude until N
     * changes by no more than 0.00005 between passes, or until 100 passes have run.
     */
    void iterativeAngles(double x, double y, double z,
                         GeoPoint point, DatumParams datum) {
        int iterations = 0;
        // Seeding with the semi-major axis gives the first pass a previous N to compare against.
        double previousN = datum.semiMajorAxis;
        double currentN;
        double delta;


        // Estimate initial latitude and longitude
        sphericalAngles(x, y, z, point, datum.semiMajorAxis);

        // Calculate latitude
        point.latitude = Math.atan((1 + datum.secondEccentricitySq) * z / Math.sqrt(x*x + y*y));
        do {
            iterations++;
            currentN = primeVerticalRadius(Math.sin(point.latitude), datum);
            point.latitude = Math.atan((z + datum.eccentricitySq * currentN * Math.sin(point.latitude)) / Math.sqrt(x * x + y * y));
            delta = Math.abs(currentN - previousN);
            previousN = currentN;

        } while ((delta > 0.00005)
                && (iterations < 100));
    }

    /**
     * Converts to XYZ with zero height: x and y use N·cos(lat), and z uses N(1 - e²)·sin(lat). At
     * latitude 0 and longitude 0 this gives x = semiMajorAxis and y = z = 0.
     */
    void toCartesian(double latitude, double longitude, Cartesian xyz, DatumParams datum) {

        // Find prime vertical radius of curvature
        double N = primeVerticalRadius(Math.sin(latitude), datum);

        // Calculate xyz
        xyz.x = N * Math.cos(latitude) * Math.cos(longitude);
        xyz.y = N * Math.cos(latitude) * Math.sin(longitude);
        xyz.z = N * (1 - datum.eccentricitySq) * Math.sin(latitude);

    }

    /**
     * Only GR87 gets its own flattening and offsets. Any other value, WGS84 included, takes the
     * zero-offset branch, and both share the projection constants set below.
     */
    void setDatum(DatumParams datum, DatumType d) {

        if (d == DatumType.GR87) {
            datum.semiMajorAxis = 6378137;
            datum.flattening = 0.003352810681182319;
            datum.shiftX = -199.72;
            datum.shiftY = 74.03;
            datum.shiftZ = 246.02;
        } else {
            datum.semiMajorAxis = 6378137;
            datum.flattening = 0.0033528106647474805;
            datum.shiftX = 0;
            datum.shiftY = 0;
            datum.shiftZ = 0;
        }
        // eccentricitySq works out to 2f - f². secondEccentricitySq is e²/(1 - e²), the factor
        // iterativeAngles uses for its first latitude guess.
        datum.eccentricitySq = 1.0 - (1.0 - datum.flattening) * (1.0 - datum.flattening);
        datum.falseEasting = 500000.0;
        datum.originLatitude = 0.418879020478639;
        datum.scaleFactor = 0.9996;
        datum.secondEccentricitySq = datum.eccentricitySq / (1.0 - datum.eccentricitySq);
    }

    /**
     * N = a / sqrt(1 - e²·sin²φ). At the equator sinLat is 0, so N equals the semi-major axis.
     */
    double primeVerticalRadius(double sinLat, DatumParams datum) {
        return datum.semiMajorAxis / Math.sqrt(1 - datum.eccentricitySq * sinLat * sinLat);
    }


    /**
     * The bounds are inclusive degree limits checked before any conversion. A latitude of 33.9 or
     * a longitude of 30.1 returns null with no computation.
     */
    public Cartesian wgs84ToGrid(double latitude, double longitude) {
        // boundaries
        final int kLatMin = 34, kLatMax = 43;
        final int kLonMin = 18, kLonMax = 30;
        if (latitude < kLatMin || latitude > kLatMax) {
            return null;
        }
        if (longitude < kLonMin || longitude > kLonMax) {
            return null;
        }
        // transform
        GeoPoint transformed = transformDatum(Math.PI / 180.0 * latitude, Math.PI / 180.0 * longitude,
                CoordinateConverter.DatumType.WGS84, CoordinateConverter.DatumType.GR87);
        // transformDatum works in radians but toGrid expects degrees, so the result is converted
        // back first.
        Cartesian gridCoordinate = toGrid(transformed.latitude / (Math.PI / 180.0), transformed.longitude / (Math.PI / 180.0));
        return gridCoordinate;
    }

}
