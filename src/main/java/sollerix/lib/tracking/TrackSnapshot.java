/*
 * Immutable record of the tracking state at one moment: current, nearest, start and end points,
 * route segments, motion values and at most one nearby item, which is either an adventure hint or
 * a point of interest. The constructor fixes every value, and the getters read them back.
 */
package sollerix.lib.tracking;

import sollerix.lib.maps.data.adventures.AdventureInfo;
import sollerix.lib.maps.data.adventures.AdventureStep;
import sollerix.lib.maps.data.adventures.Poi;

public class TrackSnapshot {
    private int segmentIndex;
    private int pointCount;
    private long timestamp;
    private AdventureStep firstSegment;
    private AdventureStep secondSegment;
    private TrackPoint startPoint;
    private TrackPoint endPoint;
    private TrackPoint currentPoint;
    private TrackPoint nearestPoint;
    private AdventureInfo hint;
    private float distance;
    private float speed;
    private double altitude;
    private double bearing;
    private Poi poi;

    public TrackSnapshot(int segmentIndex, int pointCount, TrackPoint startPoint, TrackPoint endPoint, TrackPoint currentPoint,
                         double bearing, TrackPoint nearestPoint, double timestamp, float speed, double altitude, float distance,
                         AdventureStep firstSegment, AdventureStep secondSegment, AdventureInfo hint, Poi poi) {
        this.segmentIndex = segmentIndex;
        this.pointCount = pointCount;
        this.startPoint = startPoint;
        this.endPoint = endPoint;
        this.currentPoint = currentPoint;
        this.bearing = bearing;
        this.nearestPoint = nearestPoint;
        // The timestamp arrives as a double and is truncated to a long, dropping any fraction.
        this.timestamp = (long)timestamp;
        this.speed = speed;
        this.altitude = altitude;
        this.distance = distance;
        this.firstSegment = firstSegment;
        this.secondSegment = secondSegment;
        // keep only whichever of hint and poi is closer to the current point
        if (hint != null && poi != null) {
            // currentPoint is needed when both items are given. Example: a hint 40 m away and a
            // poi 25 m away keeps the poi. When the distances are equal the comparison is false,
            // so the poi is kept.
            if (currentPoint.distanceTo(new TrackPoint(hint.getLatitude(), hint.getLongitude())) < currentPoint.distanceTo(poi.getLocation()))
                poi = null;
            else
                hint = null;
        }
        this.hint = hint;
        this.poi = poi;
    }

    public int getSegmentIndex() {
        return segmentIndex;
    }

    public int getPointCount() {
        return pointCount;
    }

    public TrackPoint getEndPoint() {
        return endPoint;
    }

    public TrackPoint getNearestPoint() {
        return nearestPoint;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public float getSpeed() {
        return speed;
    }

    public float getDistance() {
        return distance;
    }

    public double getAltitude() {
        return altitude;
    }

    public TrackPoint getCurrentPoint() {
        return currentPoint;
    }

    public double getBearing() {
        return bearing;
    }

    public AdventureStep getFirstSegment() {
        return firstSegment;
    }

    public AdventureStep getSecondSegment() {
        return secondSegment;
    }

    /**
     * At most one of getHint and getPoi returns a non-null value, since the constructor drops one
     * when both are given.
     */
    public AdventureInfo getHint() {
        return hint;
    }

    public Poi getPoi() {
        return poi;
    }
}
