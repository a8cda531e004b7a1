package sollerix.lib.maps.layers;

import sollerix.lib.maps.data.adventures.AdventurePoint;
import sollerix.lib.maps.providers.GestureHandler;

import org.oscim.core.GeoPoint;
import org.oscim.event.Gesture;
import org.oscim.event.GestureListener;
import org.oscim.event.MotionEvent;
import org.oscim.map.Map;
import org.oscim.tiling.TileSource;

/**
 * Forwards map gestures to the handler together with the geographic point of the event. While no
 * handler is set, every gesture is reported as not consumed.
 */
public class MapGestureLayer extends org.oscim.layers.tile.vector.a implements GestureListener {

    private GestureHandler handler;

    public MapGestureLayer(Map map, TileSource tileSource){
        super(map, tileSource);
    }

    public void setHandler(GestureHandler h){
        handler = h;
    }

    @Override
    public boolean onGesture(Gesture g, MotionEvent event) {
        if (g instanceof Gesture.Tap)
            return onTap(event);
        if (g instanceof Gesture.LongPress)
            return onLongPress(event);
        if (g instanceof Gesture.DoubleTap)
            return onDoubleTap(event);
        if (g instanceof Gesture.Press)
            return onPress(event);
        // Any gesture other than these four is left unconsumed.
        return false;
    }

    /**
     * Builds an AdventurePoint from the GeoPoint returned for this event's two coordinates.
     */
    private AdventurePoint toGeoPoint(MotionEvent event){
        GeoPoint p = b_3.i().b(event.b(), event.c());
        return new AdventurePoint(p.a(), p.b());
    }

    private boolean onTap(MotionEvent event){
        if (handler == null)
            return false;

        AdventurePoint pt = toGeoPoint(event);
        // The handler receives longitude first, then latitude.
        return handler.onTap(pt.getLongitude(), pt.getLatitude(), event);
    }

    private boolean onLongPress(MotionEvent event){
        if (handler == null)
            return false;

        AdventurePoint pt = toGeoPoint(event);
        return handler.onLongPress(pt.getLongitude(), pt.getLatitude(), event);
    }

    private boolean onDoubleTap(MotionEvent event){
        if (handler == null)
            return false;

        AdventurePoint pt = toGeoPoint(event);
        return handler.onDoubleTap(pt.getLongitude(), pt.getLatitude(), event);
    }

    private boolean onPress(MotionEvent event){
        if (handler == null)
            return false;

        AdventurePoint pt = toGeoPoint(event);
        return handler.onPress(pt.getLongitude(), pt.getLatitude(), event);
    }
}
