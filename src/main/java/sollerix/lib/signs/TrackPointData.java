/*
 * Holds seven integer slots that applyTo copies, in index order, into a TrackPoint's value0 to
 * value6.
 */
package sollerix.lib.signs;

import sollerix.lib.tracking.TrackPoint;

public class TrackPointData {

    private float[] floatValues;
    private int[] intValues;

    public TrackPointData() {
        init();
    }

    /**
     * An index outside 0 to 6 is caught and yields 0.
     */
    public int getValue(int pos) {
        int res = 0;
        try {
            res = intValues[pos];
        } catch (Exception e) {
        }
        return res;
    }

    /**
     * Allocating fresh arrays resets every slot to 0.
     */
    public void init() {
        intValues = new int[7];
        floatValues = new float[7];
    }

    /**
     * A write to an index outside 0 to 6 is caught and has no effect.
     */
    public void setValue(int pos, int newValue) {
        try {
            intValues[pos] = newValue;
        } catch (Exception e) {
        }
    }

    public void applyTo(TrackPoint target, float tolerance) {
        target.setValue0(getValue(0));
        target.setValue1(getValue(1));
        target.setValue2(getValue(2));
        target.setValue3(getValue(3));
        target.setValue4(getValue(4));
        target.setValue5(getValue(5));
        target.setValue6(getValue(6));
    }

}
