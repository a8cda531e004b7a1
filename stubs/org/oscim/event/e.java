// Stand-in for the VTM map library (org.oscim): MotionEvent (obfuscated name), a touch on the map view.
package org.oscim.event;

public class e {
    private final int action;
    private final float x;
    private final float y;

    /** Action codes as android.view.MotionEvent: 0 down, 1 up, 2 move, 3 cancel. */
    public e(int action, float x, float y) {
        this.action = action;
        this.x = x;
        this.y = y;
    }

    public int a() {
        return action;
    }

    /** X in view pixels. */
    public float b() {
        return x;
    }

    /** Y in view pixels. */
    public float c() {
        return y;
    }
}
