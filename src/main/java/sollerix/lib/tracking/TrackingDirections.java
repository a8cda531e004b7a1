package sollerix.lib.tracking;

import sollerix.lib.maps.data.adventures.AdventureInfo;
import sollerix.lib.maps.data.adventures.AdventureStep;
import sollerix.lib.maps.data.adventures.Poi;

/**
 * What the Tracker tells the screen after each fix of an adventure recording: where the user is
 * against the route, the next steps and what is nearby. Distances are metres, bearings degrees.
 */
public class TrackingDirections
{
    public enum TrackingTypeEnum
    {
        Initializing,
        Tracking,
        TrackingOut,
        Wait,
        Stopped
    }

    private final TrackingTypeEnum trackingType;
    private boolean stepChanged;
    private TrackPoint location;
    private TrackPoint routePoint;
    private long distance;
    private float bearing;
    private long distanceAhead;
    private long remainingDistance;
    private long routeLength;
    private AdventureStep currentStep;
    private AdventureStep nextStep;
    private AdventureInfo hint;
    private Poi poi;

    public TrackingDirections(TrackingTypeEnum trackingType)
    {
        this.trackingType = trackingType;
    }

    /**
     * A point count of -1 marks directions towards the start, before the route is reached.
     */
    public TrackingDirections(TrackingTypeEnum trackingType, long pointCount, boolean stepChanged, TrackPoint location,
                              TrackPoint nearestPoint, long timestamp, float speed, TrackPoint routePoint, long distance,
                              float bearing, long distanceAhead, long remainingDistance, double routeLength,
                              AdventureStep currentStep, AdventureStep nextStep, AdventureInfo hint, Poi poi)
    {
        this.trackingType = trackingType;
        this.stepChanged = stepChanged;
        this.location = location;
        this.routePoint = routePoint;
        this.distance = distance;
        this.bearing = bearing;
        this.distanceAhead = distanceAhead;
        this.remainingDistance = remainingDistance;
        this.routeLength = (long) routeLength;
        this.currentStep = currentStep;
        this.nextStep = nextStep;
        this.hint = hint;
        this.poi = poi;
    }

    public TrackingTypeEnum getTrackingType()
    {
        return trackingType;
    }

    /**
     * The position shown: the fix, the point snapped on the route or the start to go to.
     */
    public TrackPoint getLocation()
    {
        return location;
    }

    /**
     * To the next step.
     */
    public long getDistance()
    {
        return distance;
    }

    /**
     * Heading of the shown position.
     */
    public float getBearing()
    {
        return location == null ? 0 : location.getBearing();
    }

    /**
     * Towards the route, the start or along the route.
     */
    public float getTargetBearing()
    {
        return bearing;
    }

    public long getDistanceToTarget()
    {
        return distanceAhead;
    }

    public long getTotalDistance()
    {
        return routeLength;
    }

    /**
     * The route length less what is left to the end; 0 before the remaining distance is known.
     */
    public long getCoveredDistance()
    {
        return remainingDistance > 0 ? Math.max(0, routeLength - remainingDistance) : 0;
    }

    public AdventureStep getCurrentStep()
    {
        return currentStep;
    }

    public AdventureStep getNextStep()
    {
        return nextStep;
    }

    /**
     * True on the first fix at a new step.
     */
    public boolean isWaypointReached()
    {
        return stepChanged && currentStep != null;
    }

    /**
     * True when the user is to be alerted: a new step or something nearby.
     */
    public boolean getAlert()
    {
        return stepChanged || hint != null || poi != null;
    }

    public AdventureInfo getNearbyImage()
    {
        return hint;
    }

    public Poi getNearbyPoi()
    {
        return poi;
    }

    /**
     * Whether a line to the target is worth drawing: towards the start, or back to the route.
     */
    public boolean isDirectionVisible()
    {
        return trackingType == TrackingTypeEnum.Initializing || routePoint != null;
    }
}
