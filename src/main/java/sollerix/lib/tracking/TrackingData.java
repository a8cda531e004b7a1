/*
 * Holds two kinds of state in one class: static unit settings, loaded from Preferences by
 * refreshUnits and read by every format method, and per-instance statistics that update folds each
 * recorded point into. The format methods convert metres to feet, kilometres or miles according to
 * the static unit type, so refreshUnits (or init, or refresh) must run after the preference
 * changes for the text to follow it. The getters return the values last computed by update, and
 * reset clears them for a new recording.
 */
package sollerix.lib.tracking;

import sollerix.lib.settings.Preferences;

import android.content.Context;

import java.util.Locale;

/**
 * Running statistics of the current recording (metres, seconds, m/s), and the static formatting of
 * distances, altitudes and speeds in the unit system chosen in the preferences.
 */
public class TrackingData
{
    public enum UnitType
    {
        Metric,
        Imperial
    }

    private static final double FEET = 0.3048;
    private static final double MILE = 1609.344;
    private static final int SPEED_SAMPLES = 5;

    /**
     * Static, so one setting holds for every instance. It stays Metric until refreshUnits first
     * runs.
     */
    private static UnitType unitType = UnitType.Metric;
    private static int speedSystem;

    private TrackPoint lastPoint;
    private long startTime;
    /**
     * Ring buffer of the last SPEED_SAMPLES point speeds. Slot speedCount % 5 receives the next
     * one.
     */
    private float[] speeds = new float[SPEED_SAMPLES];
    private int speedCount;
    private float speed;
    private float maxSpeed;
    private float minSpeed;
    private double distance;
    private double ascent;
    private double maxAltitude;
    private double minAltitude;

    /**
     * The context is not used; this only reloads the units.
     */
    public static void init(Context context)
    {
        refreshUnits();
    }

    public static void refresh()
    {
        refreshUnits();
    }

    public static void refreshUnits()
    {
        Preferences prefs = Preferences.getInstance();
        // Unit system 0 is metric and any other value is imperial.
        unitType = prefs.getUnitSystem() == 0 ? UnitType.Metric : UnitType.Imperial;
        speedSystem = prefs.getSpeedSystem();
    }

    public static UnitType getUnitType()
    {
        return unitType;
    }

    public static String getDistanceUnit()
    {
        return unitType == UnitType.Metric ? "m" : "ft";
    }

    public static String getLongDistanceUnit()
    {
        return unitType == UnitType.Metric ? "km" : "mi";
    }

    public static String getAltitudeUnit()
    {
        return getDistanceUnit();
    }

    /**
     * Speed system 0 is distance per hour, any other the pace.
     */
    public static String getSpeedUnit()
    {
        if (unitType == UnitType.Metric)
            return speedSystem == 0 ? "km/h" : "min/km";
        return speedSystem == 0 ? "mph" : "min/mi";
    }

    /**
     * Metres as a whole number of the short unit, without the unit.
     */
    public static String formatMeters(double meters)
    {
        // Example: 100 m in imperial is 100 / 0.3048 = 328.08, shown as 328.
        return String.format(Locale.getDefault(), "%.0f", unitType == UnitType.Metric ? meters : meters / FEET);
    }

    /**
     * Metres in the long unit with one decimal, without the unit.
     */
    public static String formatKilometers(double meters)
    {
        return String.format(Locale.getDefault(), "%.1f", toLongUnit(meters));
    }

    public static String formatShortDistance(double meters)
    {
        return formatMeters(meters) + " " + getDistanceUnit();
    }

    public static String formatLongDistance(double meters, boolean precise)
    {
        // Example: 1234 m in metric gives 1.23 km when precise and 1.2 km otherwise. 1609.344 m in
        // imperial gives 1.00 mi.
        return String.format(Locale.getDefault(), precise ? "%.2f %s" : "%.1f %s", toLongUnit(meters), getLongDistanceUnit());
    }

    public static String formatLongDistance(double meters)
    {
        return formatLongDistance(meters, true);
    }

    public static String formatDistance(double meters)
    {
        return formatShortDistance(meters);
    }

    public static String formatDistanceMeters(double meters)
    {
        return formatShortDistance(meters);
    }

    public static String formatDistanceKilometers(double meters)
    {
        return formatLongDistance(meters, true);
    }

    public static String formatElevation(double meters)
    {
        return formatMeters(meters) + " " + getAltitudeUnit();
    }

    private static double toLongUnit(double meters)
    {
        return unitType == UnitType.Metric ? meters / 1000 : meters / MILE;
    }

    //---------------------------------------------------------------------------------------------

    public TrackingData()
    {
        reset();
    }

    public void reset()
    {
        // The speeds array keeps its old entries, but with speedCount at 0 only the slots written
        // again are averaged.
        lastPoint = null;
        startTime = 0;
        speedCount = 0;
        speed = 0;
        maxSpeed = 0;
        minSpeed = 0;
        distance = 0;
        ascent = 0;
        maxAltitude = 0;
        minAltitude = 0;
    }

    /**
     * Adds a recorded point. Its speed is the receiver's, or else the one since the previous point.
     */
    public void update(TrackPoint point)
    {
        float pointSpeed = point.getSpeed();
        // The first point only opens the recording: it sets the start time and both altitude
        // bounds, and adds no distance or ascent.
        if (lastPoint == null)
        {
            startTime = point.getTime();
            maxAltitude = point.getAltitude();
            minAltitude = point.getAltitude();
        }
        else
        {
            float step = lastPoint.distanceTo(point);
            distance += step;
            double climb = point.getAltitude() - lastPoint.getAltitude();
            if (climb > 0) ascent += climb;
            long time = point.getTime() - lastPoint.getTime();
            // The receiver's speed wins. Otherwise the speed is metres over milliseconds times
            // 1000, so 10 m in 4000 ms gives 2.5 m/s. With no receiver speed and no elapsed time,
            // the value stays the one getSpeed returned, which is 0 when there is none.
            if (!point.hasSpeed() && time > 0) pointSpeed = step * 1000 / time;
        }
        maxAltitude = Math.max(maxAltitude, point.getAltitude());
        minAltitude = Math.min(minAltitude, point.getAltitude());

        speeds[speedCount % SPEED_SAMPLES] = pointSpeed;
        speedCount++;
        float sum = 0;
        // Slots fill 0..4 before wrapping, so the first min(count, 5) slots are exactly the stored
        // samples. After seven points they hold the speeds of points 6, 7, 3, 4 and 5.
        int samples = Math.min(speedCount, SPEED_SAMPLES);
        for (int i = 0; i < samples; i++) sum += speeds[i];
        speed = sum / samples;

        // Averages at or below 0.1 m/s are ignored, so standing still never sets the minimum to 0.
        // A minSpeed of 0 means there is no minimum yet.
        if (speed > 0.1f)
        {
            if (speed > maxSpeed) maxSpeed = speed;
            if (minSpeed == 0 || speed < minSpeed) minSpeed = speed;
        }
        lastPoint = point;
    }

    /**
     * Mean of the last five speeds.
     */
    public float getSpeed()
    {
        return speed;
    }

    public float getMaxSpeed()
    {
        return maxSpeed;
    }

    public float getMinSpeed()
    {
        return minSpeed;
    }

    public float getAverageSpeed()
    {
        // Total distance over the time from the first to the last point, so 3000 m in 1,200,000 ms
        // gives 2.5 m/s. The result is 0 until the last point's time is later than the start time.
        long time = lastPoint == null ? 0 : lastPoint.getTime() - startTime;
        return time > 0 ? (float) (distance * 1000 / time) : 0;
    }

    public double getAscent()
    {
        return ascent;
    }

    public double getMaxAltitude()
    {
        return maxAltitude;
    }

    public double getMinAltitude()
    {
        return minAltitude;
    }

    public double getDistanceValue()
    {
        return distance;
    }
}
