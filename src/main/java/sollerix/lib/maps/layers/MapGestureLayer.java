/*
 * Turns map gestures into callbacks on a GestureHandler. a(Gesture, event) picks the callback by
 * gesture type. Each callback converts the event's position into an AdventurePoint and passes its
 * longitude, latitude and the original event to the handler. The handler's answer becomes the
 * return value, and false is returned when no handler is set or for any other gesture type.
 */
package sollerix.lib.maps.layers;

import sollerix.lib.maps.data.adventures.AdventurePoint;
import sollerix.lib.maps.providers.GestureHandler;

import org.oscim.event.Gesture;

public class MapGestureLayer extends FilteredVectorLayer implements org.oscim.event.d {

    /**
     * Null until setHandler is called; each dispatch reads the current value, so replacing it
     * takes effect on the next gesture.
     */
    private GestureHandler handler;

    public MapGestureLayer(org.oscim.map.b map, org.oscim.tiling.d tileSource){
        super(map, tileSource);
    }

    public void setHandler(GestureHandler h){
        handler = h;
    }

    @Override
    public boolean a(Gesture g, org.oscim.event.e event) {
        if (g instanceof Gesture.Tap)
            return onTap(event);
        if (g instanceof Gesture.LongPress)
            return onLongPress(event);
        if (g instanceof Gesture.DoubleTap)
            return onDoubleTap(event);
        if (g instanceof Gesture.Press)
            return onPress(event);
        return false;
    }

    private AdventurePoint toGeoPoint(org.oscim.event.e event){
        // Runs the event's b() and c() values through b_3.i().b and passes the result's a() and
        // b() to a new AdventurePoint, rebuilt for every gesture.
        org.oscim.core.c p = b_3.i().b(event.b(), event.c());
        return new AdventurePoint(p.a(), p.b());
    }

    private boolean onTap(org.oscim.event.e event){
        if (handler == null)
            return false;

        AdventurePoint pt = toGeoPoint(event);
        return handler.onTap(pt.getLongitude(), pt.getLatitude(), event);
    }

    private boolean onLongPress(org.oscim.event.e event){
        if (handler == null)
            return false;

        AdventurePoint pt = toGeoPoint(event);
        return handler.onLongPress(pt.getLongitude(), pt.getLatitude(), event);
    }

    private boolean onDoubleTap(org.oscim.event.e event){
        if (handler == null)
            return false;

        AdventurePoint pt = toGeoPoint(event);
        return handler.onDoubleTap(pt.getLongitude(), pt.getLatitude(), event);
    }

    private boolean onPress(org.oscim.event.e event){
        if (handler == null)
            return false;

        AdventurePoint pt = toGeoPoint(event);
        return handler.onPress(pt.getLongitude(), pt.getLatitude(), event);
    }
}
