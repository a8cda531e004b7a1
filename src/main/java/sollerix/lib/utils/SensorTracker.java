/*
 * Turns sensor events into a compass bearing for one SensorListener. start registers the rotation
 * vector sensor or, without it, the accelerometer and magnetometer pair; each event becomes a
 * rotation matrix whose azimuth setBearing normalises, stores, and passes on only when it moved
 * far enough from the last reported value. stop unregisters from every sensor at once.
 */
package sollerix.lib.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Compass heading from the rotation vector sensor, or from accelerometer and magnetic field where
 * there is none. The listener hears of a change once it reaches minDelta degrees.
 */
public class SensorTracker implements SensorEventListener {

    public interface SensorListener {
        void onHeadingChanged(float heading);
    }

    private final SensorManager sensorManager;
    private final SensorListener listener;
    private final float minDelta;
    private final float[] gravity = new float[3];
    private final float[] geomagnetic = new float[3];
    private boolean hasGravity;
    private boolean hasGeomagnetic;
    private float bearing;
    /**
     * Last value sent to the listener; NaN until the first event, so that one is always reported.
     */
    private float reported = Float.NaN;

    public SensorTracker(Context context, SensorListener listener, float minDelta) {
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        this.listener = listener;
        this.minDelta = minDelta;
    }

    public void start() {
        if (sensorManager == null) {
            return;
        }
        Sensor rotation = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        if (rotation != null) {
            sensorManager.registerListener(this, rotation, SensorManager.SENSOR_DELAY_UI);
        } else {
            Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            Sensor magnetic = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            // With neither the rotation vector nor the full pair, nothing is registered and the
            // listener is never called.
            if (accelerometer != null && magnetic != null) {
                sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
                sensorManager.registerListener(this, magnetic, SensorManager.SENSOR_DELAY_UI);
            }
        }
    }

    public void stop() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
    }

    /**
     * Degrees clockwise from north, 0 to 360.
     */
    public float getBearing() {
        return bearing;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float[] matrix = new float[9];
        if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
            SensorManager.getRotationMatrixFromVector(matrix, event.values);
        } else {
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                System.arraycopy(event.values, 0, gravity, 0, 3);
                hasGravity = true;
            } else {
                System.arraycopy(event.values, 0, geomagnetic, 0, 3);
                hasGeomagnetic = true;
            }
            // A matrix needs both readings, and getRotationMatrix can return false for readings it
            // cannot use; then the event is dropped and the bearing stays as it was.
            if (!hasGravity || !hasGeomagnetic || !SensorManager.getRotationMatrix(matrix, null, gravity, geomagnetic)) {
                return;
            }
        }
        float[] orientation = new float[3];
        SensorManager.getOrientation(matrix, orientation);
        // orientation[0] is the azimuth in radians from -π to π, so the degrees here run from -180
        // to 180 before normalising.
        setBearing((float) Math.toDegrees(orientation[0]));
    }

    void setBearing(float degrees) {
        // Maps any angle into 0 up to below 360: -90 gives -90 % 360 = -90, plus 360 is 270; 725
        // gives 5. The stored bearing changes on every event, reported or not.
        bearing = (degrees % 360 + 360) % 360;
        float change = Math.abs(bearing - reported);
        // 359 to 1 is a change of 2 degrees
        change = Math.min(change, 360 - change);
        if (Float.isNaN(reported) || change >= minDelta) {
            reported = bearing;
            if (listener != null) {
                listener.onHeadingChanged(bearing);
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
