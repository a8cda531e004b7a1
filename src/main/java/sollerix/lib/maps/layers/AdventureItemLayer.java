/*
 * Holds its own synchronized item list, exposed by index through b and c_, and answers tap and
 * long-press gestures by hit-testing that list. hitTest compares the touch point with each item's
 * position in tmpPoint, prefers a marker whose symbol covers the touch and otherwise takes the
 * nearest one in range, then hands its list index and item to the ItemListener; the listener's
 * reply becomes the gesture's result.
 */
package sollerix.lib.maps.layers;

import java.util.ArrayList;
import java.util.List;

import org.oscim.event.Gesture;
import org.oscim.layers.marker.MarkerSymbol;

/**
 * Markers of adventures (an AdventureItem at each adventure's start). A tap or long press goes to
 * the listener with the marker hit, or the nearest one within 50 pixels.
 */
public class AdventureItemLayer<Item extends org.oscim.layers.marker.c> extends org.oscim.layers.marker.d implements org.oscim.event.d {
    public interface ItemListener<T> {
        boolean onTap(int index, T item);
        boolean onLongPress(int index, T item);
    }

    private final MarkerSymbol defaultSymbol;
    private final List<Item> items = new ArrayList<>();
    private final ItemListener<Item> listener;
    private final org.oscim.core.f tmpPoint = new org.oscim.core.f();

    public AdventureItemLayer(org.oscim.map.b map, MarkerSymbol defaultSymbol, ItemListener<Item> listener) {
        super(map, defaultSymbol);
        this.defaultSymbol = defaultSymbol;
        this.listener = listener;
    }

    public synchronized void addItem(Item item) {
        items.add(item);
        d();
    }

    /**
     * Replaces all items in one locked step, so a concurrent hitTest sees either the old list or
     * the new one.
     */
    public synchronized void setItems(List<? extends Item> list) {
        items.clear();
        items.addAll(list);
        d();
    }

    public synchronized void clear() {
        items.clear();
        d();
    }

    @Override
    public boolean a(Gesture gesture, org.oscim.event.e e) {
        if (gesture instanceof Gesture.Tap) {
            return hitTest(e, false);
        } else if (gesture instanceof Gesture.LongPress) {
            return hitTest(e, true);
        }
        return false;
    }

    /**
     * Among the markers whose symbol holds the touch point the lowest on screen wins; without one,
     * the nearest marker within 50 pixels.
     */
    protected synchronized boolean hitTest(org.oscim.event.e e, boolean longPress) {
        // Without a listener or items, no gesture is consumed.
        if (listener == null || items.isEmpty())
            return false;

        int x = (int) e.b() - b_3.a() / 2;
        int y = (int) e.c() - b_3.b() / 2;
        org.oscim.core.a bbox = b_3.a(128);

        int hit = -1;
        int nearest = -1;
        // Distances are squared pixels, so 2500 is the 50-pixel radius: a marker at dx 30, dy 40
        // gives 900 + 1600 = 2500 and still counts, while one at dy 41 does not.
        double minDist = 2500;
        // Starts below any screen y, so the first symbol hit is always taken.
        double maxY = -Double.MAX_VALUE;

        for (int i = 0; i < items.size(); i++) {
            Item item = items.get(i);
            // Items outside the box are ignored for both the symbol hit and the nearest fallback.
            if (!bbox.a(item.a()))
                continue;

            b_3.i().a(item.a(), tmpPoint);
            float dx = (float) (tmpPoint.a - x);
            float dy = (float) (tmpPoint.b - y);

            // An item without its own symbol is tested with the layer's default symbol.
            MarkerSymbol symbol = item.h() != null ? item.h() : defaultSymbol;
            if (symbol != null && symbol.a(dx, dy) && tmpPoint.b > maxY) {
                maxY = tmpPoint.b;
                hit = i;
            }
            double dist = dx * dx + dy * dy;
            // Once a symbol hit exists, the nearest search stops updating, since the hit wins
            // anyway.
            if (hit < 0 && dist <= minDist) {
                minDist = dist;
                nearest = i;
            }
        }

        int index = hit >= 0 ? hit : nearest;
        if (index < 0)
            return false;
        Item item = items.get(index);
        // index is the position in this layer's list, as filled by addItem or setItems.
        boolean handled = longPress ? listener.onLongPress(index, item) : listener.onTap(index, item);
        if (handled) {
            d_4.a();
            b_3.c();
        }
        return handled;
    }

    @Override
    protected org.oscim.layers.marker.b b(int index) {
        // index must be below c_(), or get throws IndexOutOfBoundsException.
        return items.get(index);
    }

    @Override
    public synchronized int c_() {
        return items.size();
    }
}
