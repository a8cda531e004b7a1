/*
 * Keeps a list of point-of-interest markers on the map and passes tap and long-press gestures to a
 * PoiListener. addPoi builds a PoiMarker with its own icon and appends it. It then schedules the
 * marker's removal 30 seconds later through a Handler on the calling thread. Gestures go through
 * a(...) to hitTest, which picks one item index and hands it to tapListener or longPressListener.
 * Those check for a listener, then call it. If the listener does not consume a tap on a PoiMarker,
 * a bubble is shown through the shared AdventureBubble provider.
 */
package sollerix.lib.maps.layers;

import sollerix.lib.AppBase;
import sollerix.lib.maps.data.adventures.AdventureMarker;
import sollerix.lib.maps.data.adventures.PoiMarker;
import sollerix.lib.maps.data.adventures.AdventureBubble;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.maps.providers.MapBubble;

import android.content.res.Resources;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

import org.oscim.android.MapView;
import org.oscim.android.canvas.AndroidGraphics;
import org.oscim.event.Gesture;
import org.oscim.layers.marker.MarkerSymbol;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PoiLayer<Item extends org.oscim.layers.marker.c> extends org.oscim.layers.marker.d implements org.oscim.event.d {

    static final Logger log = LoggerFactory.getLogger(PoiLayer.class);

    public interface PoiListener<T> {
        boolean onTap(int index, PoiMarker item);
        boolean onLongPress(int index, PoiMarker item);
    }
    private int maxCount = Integer.MAX_VALUE;

    private MapView mapView;
    private List<Item> items;
    private PoiListener<PoiMarker> listener;
    private MapBubble provider;

    /**
     * Passes a null MarkerSymbol to the superclass, because addPoi gives every marker its own
     * symbol. One AdventureBubble is created here and reused for every bubble the layer shows.
     */
    public PoiLayer(MapView mapView, PoiListener<PoiMarker> listener) {
        super(mapView.a(), (MarkerSymbol) null);
        this.mapView = mapView;
        this.items = new ArrayList<>();
        this.listener = listener;
        this.provider = new AdventureBubble(mapView);
    }

    /**
     * Runs from the delayed callback in addPoi. If the marker was already cleared, items.remove
     * changes nothing, but super.d() still runs.
     */
    private synchronized void removePoi(PoiMarker marker) {
        items.remove(marker);
        super.d();
    }

    public void addPoi(Poi poi) {
        Resources resources = AppBase.getAppContext().getResources();
        PoiMarker marker = new PoiMarker(poi);
        marker.a(new MarkerSymbol(AndroidGraphics.drawableToBitmap(resources.getDrawable(poi.getIconRes())), MarkerSymbol.HotspotPlace.CENTER));
        marker.setTitle(poi.getName());
        items.add((Item)marker);
        super.d();
        // Automatically remove POI after 30 seconds
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                removePoi(marker);
            }
        }, 30000);
    }

    protected Item getItem(int i) {
        return items.get(i);
    }

    protected boolean notifyTap(int index, Item item) {
        if (item instanceof PoiMarker) {
            return listener.onTap(index, (PoiMarker) item);
        }
        return false;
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

        // The touch point is shifted by half of b_3.a() and b_3.b(). For example, e.b() = 300 with
        // b_3.a() = 600 gives x = 0.
        int x = (int) e.b() - b_3.a() / 2;
        int y = (int) e.c() - b_3.b() / 2;

        int activeItem = -1;
        // A squared-distance limit. The fallback only accepts items where dx*dx+dy*dy is at most
        // 2500. So dx = 30, dy = 40 gives 2500 and is taken, while dx = 31, dy = 40 gives 2561 and
        // is skipped.
        double minDist = 2500;

        int minX = -1;
        double maxY = -Double.MAX_VALUE;

        org.oscim.core.a bbox = b_3.a(128);

        org.oscim.map.d map = b_3.i();

        for (int i = 0; i < numItems; i++) {
            Item item = items.get(i);
            // Only AdventureMarker and PoiMarker items that pass bbox.a are considered.
            // Every other item is skipped before any projection is done.
            if ((!(item instanceof AdventureMarker) && !(item instanceof PoiMarker)) || !bbox.a(item.d))
                continue;

            // tmpPoint is overwritten for each item, so its values only hold for the current
            // iteration.
            map.a(item.a(), tmpPoint);

            float dx = (float) (tmpPoint.a - x);
            float dy = (float) (tmpPoint.b - y);

            // Among items for which item.h().a(dx, dy) is true, the one with the largest
            // tmpPoint.b wins. The strict > keeps the earlier index when two are equal.
            if (item.h().a(dx, dy) && tmpPoint.b > maxY) {
                maxY = tmpPoint.b;
                minX = i;
            }

            // Once such an item exists, later items skip the distance test, and the check after
            // the loop replaces any nearer fallback item with it.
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

        // Only a callback that returns true makes hitTest return true. A false result, or no item
        // within range, gives false.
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

    public void redraw() {
        super.d();
    }

    /**
     * With redraw false, the list is emptied without calling super.d(). The caller then calls
     * redraw() to run it.
     */
    public void clear(boolean redraw) {
        items.clear();
        if (redraw)
            super.d();
    }

    @Override
    public int c_() {
        // maxCount never changes in this class, so this is always items.size().
        return Math.min(items.size(), maxCount);
    }

    /**
     * Without a listener, taps are never consumed. For PoiMarker the listener's onTap goes
     * first, and a bubble is shown only when b_3 or c is non-empty. The tap is consumed even when
     * neither applies.
     */
    private final org.oscim.layers.marker.d.a tapListener = new org.oscim.layers.marker.d.a() {
        @Override
        public boolean a(int i) {
            // The null check comes first because notifyTap calls the listener without checking it.
            if (listener == null)
                return false;

            Item item = items.get(i);
            if (item instanceof PoiMarker) {
                if (notifyTap(i, item))
                    return true;
                if ((item.b_3 != null && item.b_3.length() != 0) || (item.c != null && item.c.length() != 0)) {
                    ((PoiMarker) item).showBubble(provider, mapView);
                    return true;
                }
            } else {
                // From hitTest, only AdventureMarkers reach this branch. notifyTap returns false
                // for them, so their taps are never consumed.
                return notifyTap(i, item);
            }
            return true;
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

    /**
     * The cast assumes every long-pressed item is an PoiMarker.
     */
    protected boolean notifyLongPress(int index, Item item) {
        return listener.onLongPress(index, (PoiMarker) item);
    }

    public void reset() {
        clear(true);
    }

    /**
     * One point reused by every hitTest call, so the loop allocates no point per item.
     */
    private final org.oscim.core.f tmpPoint = new org.oscim.core.f();
}
