package sollerix.lib.maps.layers;

import sollerix.lib.AppBase;
import sollerix.lib.maps.data.adventures.AdventureMarker;
import sollerix.lib.maps.data.adventures.PoiMarker;
import sollerix.lib.maps.data.adventures.AdventureBubble;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.maps.data.adventures.Pois;
import sollerix.lib.maps.providers.MapBubble;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

import org.oscim.android.MapView;
import org.oscim.android.canvas.AndroidGraphics;
import org.oscim.event.Gesture;
import org.oscim.layers.marker.MarkerSymbol;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shows every stored POI as a marker. A tap or long press is resolved to the marker hit, or to the
 * nearest one, and passed to the listener.
 */
public class PoiMarkerLayer<Item extends org.oscim.layers.marker.c> extends org.oscim.layers.marker.d implements org.oscim.event.d {

    static final Logger LOG = LoggerFactory.getLogger(PoiMarkerLayer.class);

    private final org.oscim.core.f scratchPoint = new org.oscim.core.f();
    private MapView mapView;
    private List<Item> items;
    private MapBubble provider;

    /**
     * Upper limit for the number of items the layer reports.
     */
    private int maxItems = Integer.MAX_VALUE;

    private PoiListener<PoiMarker> listener;

    /**
     * Interface to handle POI (Point of Interest) callback events.
     *
     * @param <T> Item
     */
    public interface PoiListener<T> {
        /**
         * Called when a map item has been tapped.
         * @param index Index of item for which callback was triggered.
         * @param item Item object
         *
         * @return true if you have consumed the callback, false otherwise.
         */
        boolean onTap(int index, PoiMarker item);

        /**
         * Called when a map item had a long tap (press) event.
         * @param index Index of item for which callback was triggered.
         * @param item Item object
         *
         * @return true if you have consumed the callback, false otherwise.
         */
        boolean onLongPress(int index, PoiMarker item);
    }

    /**
     * Creates the layer without a default marker symbol and loads the POIs.
     */
    public PoiMarkerLayer(MapView mapView, PoiListener<PoiMarker> listener) {
        // No shared symbol is needed, because populate gives each item its own icon.
        super(mapView.a(), (MarkerSymbol) null);

        this.mapView = mapView;
        items = new ArrayList<Item>();

        // assign all parameters
        this.listener = listener;
        provider = new AdventureBubble(mapView);
        populate();
    }

    protected Item getItem(int index) {
        return items.get(index);
    }

    protected boolean dispatchTap(int index, Item item) {

        // Only PoiMarker items reach the listener's onTap.
        if (item instanceof PoiMarker)
            return listener.onTap(index, (PoiMarker) item);

        return false;
    }

    protected boolean dispatchLongPress(int index, Item item) {
        // populate only adds PoiMarker items, so the cast holds for the items it loaded.
        return listener.onLongPress(index, (PoiMarker)item);
    }

    private final org.oscim.layers.marker.d.a tapListener = new org.oscim.layers.marker.d.a() {
        @Override
        public boolean a(int index) {
            Item item;

            // Without a listener, nothing is consumed and no bubble is shown.
            if (listener == null)
                return false;

            item = items.get(index);
            if (item instanceof PoiMarker){
                if (dispatchTap(index, item))
                    return true;
                // The bubble appears only if either text is non-empty. The tap counts as consumed
                // either way.
                if ((item.c != null && item.c.length() != 0) || (item.b_3 != null && item.b_3.length() != 0)){
                    // display a description bubble
                    ((PoiMarker) item).showBubble(provider, mapView);
                }
                return true;
            }
            else {
                return dispatchTap(index, item);
            }
        }
    };

    private final org.oscim.layers.marker.d.a longPressListener = new org.oscim.layers.marker.d.a() {
        @Override
        public boolean a(int index) {
            if (listener == null)
                return false;

            Item item = items.get(index);
            return dispatchLongPress(index, item);
        }
    };

    @Override
    public boolean a(Gesture g, org.oscim.event.e event) {
        if (g instanceof Gesture.Tap)
            return hitTest(event, tapListener);

        if (g instanceof Gesture.LongPress)
            return hitTest(event, longPressListener);

        return false;
    }

    protected boolean hitTest(org.oscim.event.e event, org.oscim.layers.marker.d.a tapListener){

        int num = items.size();
        if (num == 0)
            return false;

        int x = (int) event.b() - b_3.a() / 2;
        int y = (int) event.c() - b_3.b() / 2;

        // get current bounding box (in map projection)
        org.oscim.core.a bbox = b_3.a(128);

        // find out which item was touched
        int touched = -1;
        // If no marker is hit, the nearest item within 50 pixels (2500 squared) is used instead.
        int nearest = -1;

        // squared pixel distance limit for the nearest item
        double distance = 2500;
        // among the hit items the one lowest on screen (largest y) wins
        double minY = -Double.MAX_VALUE;
        Item item;

        for (int i = 0; i < num; i++) {
            item = items.get(i);

            // Items of other types can neither be hit nor chosen as nearest.
            if (!(item instanceof AdventureMarker || item instanceof PoiMarker))
                continue;

            // Items outside the box are skipped before any projection work.
            if (!bbox.a(item.d))
                continue;

            b_3.i().a(item.a(), scratchPoint);

            float dx = (float) (scratchPoint.a - x);
            float dy = (float) (scratchPoint.b - y);

            // check if current marker is hit
            if (item.h().a(dx, dy)) {
                // Where markers overlap, the one lowest on screen wins.
                if (scratchPoint.b > minY) {
                    minY = scratchPoint.b;
                    touched = i;
                }
            }

            // if no current hit, check if it is nearest hit
            if (touched < 0) {
                // dx is reused to hold the squared distance. Nearest tracking stops once any
                // marker is hit.
                dx = dx * dx + dy * dy;
                if (dx > distance)
                    continue;

                distance = dx;
                nearest = i;
            }
        }

        if (touched < 0)
            touched = nearest;

        if (touched >= 0) {
            // If the listener declines, the gesture stays unconsumed.
            if (tapListener.a(touched)) {
                d_4.a();
                b_3.c();
                return true;
            }
        }

        return false;
    }

    @Override
    protected org.oscim.layers.marker.b b(int i) {
        return getItem(i);
    }

    /**
     * Removes all POI markers from the overlay and then re-adds them.
     */
    public void populate() {

        // Replaces all items with one PoiMarker per stored POI, each with its own icon
        // centered on its point.
        items.clear();
        Resources res = AppBase.getAppContext().getResources();
        PoiMarker ap;
        Drawable draw;

        List<Poi> list = Pois.getAll();
        for (Poi p : list){
            ap = new PoiMarker(p);
            draw = res.getDrawable(p.getIconResId());
            ap.setMarker(new MarkerSymbol(AndroidGraphics.drawableToBitmap(draw), MarkerSymbol.HotspotPlace.CENTER));
            ap.setLabel(p.getLabel());
            // Because of erasure, this unchecked cast passes for any Item type.
            items.add((Item) ap);

        }

        super.d();
    }

    public void clearItems() {
        items.clear();
        super.d();
    }

    @Override
    public int c_() {
        // Never more than the list size, so index lookups stay in range.
        return Math.min(items.size(), maxItems);
    }
}
