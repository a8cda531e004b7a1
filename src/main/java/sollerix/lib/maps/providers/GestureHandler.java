package sollerix.lib.maps.providers;

/**
 * Receives the map's gestures with the geographic point they happened at, longitude first. Returns
 * true when the gesture was consumed.
 */
public interface GestureHandler {
    boolean onTap(double longitude, double latitude, org.oscim.event.e event);

    boolean onLongPress(double longitude, double latitude, org.oscim.event.e event);

    boolean onDoubleTap(double longitude, double latitude, org.oscim.event.e event);

    boolean onPress(double longitude, double latitude, org.oscim.event.e event);
}
