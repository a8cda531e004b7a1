package sollerix.lib.tracking;

import android.database.Cursor;

import org.oscim.core.GeoPoint;

import java.util.ArrayList;

public class TrackPointList extends ArrayList<TrackPoint> {
    public ArrayList<GeoPoint> toGeoPoints() {
        ArrayList<GeoPoint> geoPoints = new ArrayList<GeoPoint>();
        for (TrackPoint point : this)
            geoPoints.add(point.toGeoPoint());
        return geoPoints;
    }

    /**
     * Clears first, then reads from the cursor's current position onward. The cursor is left open.
     */
    public void loadFromCursor(Cursor cursor, long adventureId) {
        super.clear();
        while (cursor.moveToNext())
            super.add(new TrackPoint(cursor, adventureId));
    }
}
