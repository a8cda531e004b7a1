/*
 * A list of TrackPoints that can be refilled from a cursor and converted, in order, through each
 * point's toGeoPoint.
 */
package sollerix.lib.tracking;

import android.database.Cursor;

import java.util.ArrayList;

public class TrackPointList extends ArrayList<TrackPoint> {
    public ArrayList<org.oscim.core.c> toGeoPoints() {
        ArrayList<org.oscim.core.c> geoPoints = new ArrayList<org.oscim.core.c>();
        for (TrackPoint point : this)
            geoPoints.add(point.toGeoPoint());
        return geoPoints;
    }

    public void loadFromCursor(Cursor cursor, long adventureId) {
        super.clear();
        // Reading starts after the cursor's current position, so a fresh cursor yields every row.
        while (cursor.moveToNext())
            super.add(new TrackPoint(cursor, adventureId));
    }
}
