/*
 * Reads the rotation-vector sensor while started and turns each reading into a heading in degrees,
 * kept for getHeading. Unless the mode is OFF, it also passes values to b_3 and turns the view.
 * start and stop register and unregister the listener, and the override of a(boolean) calls them
 * as the layer is switched on or off. refresh caches the display rotation that onSensorChanged
 * uses to remap axes, so it has to run again after the display turns; it also swaps the icon after
 * setMode.
 */
package sollerix.lib.maps.layers;

import sollerix.lib.R;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

/**
 * The device compass. While started it keeps the heading for the position pointer; in the 2D mode
 * it turns the map to the heading, in the 3D mode it also tilts the map by the device's pitch. Its
 * view shows the mode and turns with the map.
 */
public class Compass extends org.oscim.layers.d implements SensorEventListener, CompassLayer.HeadingProvider {
    /**
     * Each mode carries an int (0, 1, 2) that getValue returns and fromValue maps back.
     */
    public enum Mode {
        OFF(0),
        C2D(1),
        C3D(2);

        private final int value;

        Mode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Unknown values give OFF.
         */
        public static Mode fromValue(int value) {
            // Linear search over the constants; for example, fromValue(2) returns C3D.
            for (Mode mode : values()) {
                if (mode.value == value) {
                    return mode;
                }
            }
            return OFF;
        }
    }

    private final Context context;
    private final SensorManager sensorManager;
    private final Sensor sensor;
    private final ImageView view;
    /**
     * Output buffers for getRotationMatrixFromVector, remapCoordinateSystem and getOrientation,
     * allocated once and reused by every sensor event.
     */
    private final float[] rotation = new float[9];
    private final float[] remapped = new float[9];
    private final float[] orientation = new float[3];
    private Mode mode = Mode.OFF;
    /**
     * Guards start and stop so the listener is registered at most once and is only unregistered
     * while registered.
     */
    private boolean started;
    /**
     * A Surface.ROTATION_* value cached by refresh; it stays 0 (ROTATION_0) if no window manager
     * is found.
     */
    private int displayRotation;
    private float heading;

    public Compass(Context context, org.oscim.map.b map) {
        super(map);
        this.context = context;
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // Null when there is no sensor service or no rotation-vector sensor; start then does
        // nothing and the heading stays 0.
        this.sensor = sensorManager != null ? sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) : null;
        this.view = new ImageView(context);
        // Sets the OFF icon and reads the display rotation before the first sensor event can
        // arrive.
        refresh();
    }

    public Mode getMode() {
        return mode;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
        // Switching to OFF leaves the view at its last rotation, because onSensorChanged stops
        // calling setRotation in that mode.
        refresh();
    }

    public View getView() {
        return view;
    }

    /**
     * Degrees clockwise from north the device points to.
     */
    @Override
    public float getHeading() {
        return heading;
    }

    /**
     * Shows the map's rotation (bearing) and tilt on the view.
     */
    public void setRotation(float bearing, float tilt) {
        // onSensorChanged passes -heading, so the view ends up rotated by +heading; a heading of
        // 90 turns the icon 90 degrees.
        view.setRotation(-bearing);
        // In C2D the tilt passed is 0, so the icon lies flat.
        view.setRotationX(tilt);
    }

    /**
     * Shows the mode's icon and reads the display's rotation again (after a configuration change).
     */
    public void refresh() {
        if (mode == Mode.C3D) {
            view.setImageResource(R.drawable.ic_menu_compass_3d);
        } else if (mode == Mode.C2D) {
            view.setImageResource(R.drawable.ic_menu_compass_2d);
        } else {
            view.setImageResource(R.drawable.ic_menu_compass_normal);
        }
        // A null window manager leaves displayRotation at its previous value.
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null) {
            displayRotation = windowManager.getDefaultDisplay().getRotation();
        }
    }

    public void start() {
        // Without a sensor, started stays false, so a later stop does nothing as well.
        if (!started && sensor != null) {
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
            started = true;
        }
    }

    public void stop() {
        if (started) {
            sensorManager.unregisterListener(this);
            started = false;
        }
    }

    /**
     * The compass runs while its layer is enabled.
     */
    @Override
    public void a(boolean enabled) {
        // The superclass call comes first; repeated calls with the same flag are absorbed by the
        // started guard.
        super.a(enabled);
        if (enabled) {
            start();
        } else {
            stop();
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        SensorManager.getRotationMatrixFromVector(rotation, event.values);
        int axisX = SensorManager.AXIS_X;
        int axisY = SensorManager.AXIS_Y;
        // Remaps device axes to the screen's axes so the heading follows the top of the display;
        // at ROTATION_90 the screen's X is the device's Y and its Y is the device's -X, and
        // ROTATION_0 keeps the identity axes.
        if (displayRotation == Surface.ROTATION_90) {
            axisX = SensorManager.AXIS_Y;
            axisY = SensorManager.AXIS_MINUS_X;
        } else if (displayRotation == Surface.ROTATION_180) {
            axisX = SensorManager.AXIS_MINUS_X;
            axisY = SensorManager.AXIS_MINUS_Y;
        } else if (displayRotation == Surface.ROTATION_270) {
            axisX = SensorManager.AXIS_MINUS_Y;
            axisY = SensorManager.AXIS_X;
        }
        SensorManager.remapCoordinateSystem(rotation, axisX, axisY, remapped);
        SensorManager.getOrientation(remapped, orientation);
        // The azimuth from getOrientation is in radians in [-pi, pi]; adding 360 and taking the
        // remainder maps it to [0, 360), so -90 degrees becomes 270 and 45 stays 45.
        heading = (float) ((Math.toDegrees(orientation[0]) + 360.0) % 360.0);

        // The heading is updated in every mode, but b_3 and the view are only touched when the
        // mode is not OFF.
        if (mode != Mode.OFF) {
            float tilt = 0;
            b_3.i().a(-heading);
            if (mode == Mode.C3D) {
                // orientation[1] is the pitch in radians, negated in degrees; a pitch of -0.5 rad
                // gives a tilt of about 28.6.
                tilt = (float) -Math.toDegrees(orientation[1]);
                b_3.i().b(tilt);
            }
            setRotation(-heading, tilt);
            b_3.a(true);
        }
    }

    /**
     * Accuracy changes are ignored, and every event is used as it comes.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
