/*
 * Shows a single TrackPoint as a target marker and passes taps and long presses on it to a
 * TrackListener. setTrackPoint replaces the list with one AdventureItem that carries the shared
 * target symbol. clearTrack empties the list, and both methods call super.d() after changing it.
 * Gestures reach hitTest through a(...), which selects the item if it passes the same symbol and
 * distance tests as the other marker layers. It then calls tapListener or longPressListener.
 */
package sollerix.lib.maps.layers;

import sollerix.lib.maps.data.adventures.AdventureItem;
import sollerix.lib.maps.data.adventures.PoiMarker;
import sollerix.lib.tracking.TrackPoint;

import java.util.ArrayList;
import java.util.List;

import org.oscim.android.MapView;
import org.oscim.event.Gesture;
import org.oscim.layers.marker.MarkerSymbol;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TrackLayer<Item extends org.oscim.layers.marker.c> extends org.oscim.layers.marker.d implements org.oscim.event.d {

    static final Logger log = LoggerFactory.getLogger(TrackLayer.class);

    public interface TrackListener<T> {
        boolean onTap(int index, AdventureItem item);
        boolean onLongPress(int index, AdventureItem item);
    }
    private int maxCount = Integer.MAX_VALUE;

    private MapView mapView;
    private List<Item> items;
    private TrackListener<PoiMarker> listener;
    private final MarkerSymbol symbol;
    private TrackPoint trackPoint;

    public TrackLayer(MapView mapView, TrackListener<PoiMarker> listener) {
        // Passes a null MarkerSymbol to the superclass; the item gets the shared target symbol in
        // setTrackPoint instead.
        super(mapView.a(), (MarkerSymbol) null);
        this.mapView = mapView;
        this.items = new ArrayList<>();
        this.listener = listener;
        // Loaded once and given to every AdventureItem this layer creates.
        this.symbol = new MarkerSymbol(SvgBitmap.loadBitmapDrawable("pois/target", SvgBitmap.ViewType.Big), MarkerSymbol.HotspotPlace.CENTER);
    }

    protected Item getItem(int i) {
        return items.get(i);
    }

    /**
     * Any earlier item is dropped, so the list holds at most one entry after this call. The point
     * is also kept for getTrackPoint.
     */
    public void setTrackPoint(TrackPoint trackPoint) {
        this.trackPoint = trackPoint;
        items.clear();
        AdventureItem mi = new AdventureItem(trackPoint);
        mi.a(symbol);
        items.add((Item) mi);
        super.d();
    }

    protected boolean notifyTap(int index, Item item) {
        if (item instanceof AdventureItem) {
            return listener.onTap(index, (AdventureItem) item);
        } else {
            return false;
        }
    }

    @Override
    public boolean a(Gesture gesture, org.oscim.event.e e) {
        if (gesture instanceof Gesture.Tap) {
            return hitTest(e, tapListener);
        } else if (gesture instanceof Gesture.LongPress) {
            return hitTest(e, longPressListener);
        }
        return false;
    }

    // Picks the topmost marker whose symbol contains the touch point, otherwise the nearest one in range
    protected boolean hitTest(org.oscim.event.e e, org.oscim.layers.marker.d.a callback) {
        int numItems = items.size();
        if (numItems == 0)
            return false;

        // The touch point is offset by half of b_3.a() and b_3.b(), matching the other marker
        // layers.
        int x = (int) e.b() - b_3.a() / 2;
        int y = (int) e.c() - b_3.b() / 2;

        int activeItem = -1;
        // A squared-distance limit: the item is accepted by distance only if dx*dx+dy*dy is at
        // most 2500, for example dx = 30 and dy = 40.
        double minDist = 2500;

        int minX = -1;
        double maxY = -Double.MAX_VALUE;

        org.oscim.core.a bbox = b_3.a(128);

        org.oscim.map.d map = b_3.i();

        for (int i = 0; i < numItems; i++) {
            Item item = items.get(i);
            // Only AdventureItems that pass bbox.a are projected; anything else is skipped.
            if ((!(item instanceof AdventureItem)) || !bbox.a(item.d))
                continue;

            map.a(item.a(), tmpPoint);

            float dx = (float) (tmpPoint.a - x);
            float dy = (float) (tmpPoint.b - y);

            // If item.h().a(dx, dy) is true, the item is chosen regardless of distance. With at
            // most one item, this decides the hit on its own.
            if (item.h().a(dx, dy) && tmpPoint.b > maxY) {
                maxY = tmpPoint.b;
                minX = i;
            }

            if (minX >= 0)
                continue;

            double d = dx * dx + dy * dy;
            if (d > minDist)
                continue;

            minDist = d;
            activeItem = i;
        }

        if (minX >= 0)
            activeItem = minX;

        // Only a callback returning true makes hitTest return true.
        if (activeItem >= 0 && callback.a(activeItem)) {
            d_4.a();
            b_3.c();
            return true;
        }

        return false;
    }

    @Override
    protected org.oscim.layers.marker.b b(int i) {
        return getItem(i);
    }

    /**
     * Drops both the stored point and the marker, so getTrackPoint returns null afterwards.
     */
    public synchronized void clearTrack() {
        trackPoint = null;
        items.clear();
        super.d();
    }

    @Override
    public int c_() {
        // The list only changes through setTrackPoint and clearTrack, so this is 0 or 1.
        return Math.min(items.size(), maxCount);
    }

    private final org.oscim.layers.marker.d.a tapListener = new org.oscim.layers.marker.d.a() {
        @Override
        public boolean a(int i) {
            // Checked first because notifyTap calls the listener without a null check.
            if (listener == null)
                return false;

            Item item = items.get(i);
            if (item instanceof AdventureItem) {
                // For an AdventureItem, the tap is consumed whatever onTap returns, as long as a
                // listener is set.
                if (notifyTap(i, item))
                    return true;
                return true;
            } else {
                // hitTest passes only AdventureItems, so this branch is not reached from it.
                return notifyTap(i, item);
            }
        }
    };

    private final org.oscim.layers.marker.d.a longPressListener = new org.oscim.layers.marker.d.a() {
        @Override
        public boolean a(int i) {
            if (listener == null)
                return false;
            Item item = items.get(i);
            return notifyLongPress(i, item);
        }
    };

    public TrackPoint getTrackPoint() {
        return this.trackPoint;
    }

    protected boolean notifyLongPress(int index, Item item) {
        // The cast matches hitTest's filter, which passes only AdventureItems.
        return listener.onLongPress(index, (AdventureItem) item);
    }

    /**
     * Reused by every hitTest call, so no point is allocated per item.
     */
    private final org.oscim.core.f tmpPoint = new org.oscim.core.f();
}
