/*
 * Shows visible Signs as SignItems that share one marker symbol, and passes taps and long presses
 * to a SignListener. The constructor builds the symbol and calls reload, which rebuilds the whole
 * list from SignList.getAll(). Gestures reach hitTest through a(...), which picks one SignItem
 * index and passes it to tapListener or longPressListener. Both return false when there is no
 * listener, and otherwise return the listener's answer.
 */
package sollerix.lib.maps.layers;

import sollerix.lib.R;
import sollerix.lib.signs.Sign;
import sollerix.lib.signs.SignList;
import sollerix.lib.signs.Work;

import java.util.ArrayList;
import java.util.List;

import org.oscim.android.MapView;
import org.oscim.android.canvas.AndroidGraphics;
import org.oscim.event.Gesture;
import org.oscim.layers.marker.MarkerSymbol;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SignLayer<Item extends org.oscim.layers.marker.c> extends org.oscim.layers.marker.d implements org.oscim.event.d {

    static final Logger log = LoggerFactory.getLogger(SignLayer.class);

    public interface SignListener<T> {
        boolean onTap(int index, SignItem item);
        boolean onLongPress(int index, SignItem item);
    }
    private int maxCount = Integer.MAX_VALUE;

    private List<Item> items;
    private SignListener<SignItem> listener;
    private MarkerSymbol symbol;

    public SignLayer(MapView mapView, SignListener<SignItem> listener) {
        super(mapView.a(), (MarkerSymbol) null);
        // The symbol must exist before reload() below, because every new SignItem is given this
        // one shared instance.
        this.symbol = new MarkerSymbol(
                AndroidGraphics.drawableToBitmap(
                        mapView.getContext().getResources().getDrawable(R.drawable.ic_sign)
                ),
                MarkerSymbol.HotspotPlace.BOTTOM_CENTER
        );
        this.items = new ArrayList<>();
        this.listener = listener;
        reload();
    }

    protected Item getItem(int i) {
        return items.get(i);
    }

    protected boolean notifyTap(int index, Item item) {
        if (item instanceof SignItem) {
            return listener.onTap(index, (SignItem) item);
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

        // Same offset as in the other marker layers. For example, e.c() = 500 with b_3.b() = 1000
        // gives y = 0.
        int x = (int) e.b() - b_3.a() / 2;
        int y = (int) e.c() - b_3.b() / 2;

        int activeItem = -1;
        // A squared limit: the nearest-item fallback only accepts dx*dx+dy*dy up to 2500, so a
        // point 50 units away still counts.
        double minDist = 2500;

        int minX = -1;
        double maxY = -Double.MAX_VALUE;

        org.oscim.core.a bbox = b_3.a(128);

        for (int i = 0; i < numItems; i++) {
            Item item = items.get(i);
            // Entries that are not SignItems, or that fail bbox.a, are skipped before any
            // projection.
            if ( (!(item instanceof SignItem)) || !bbox.a(item.d))
                continue;

            b_3.i().a(item.a(), tmpPoint);

            float dx = (float) (tmpPoint.a - x);
            float dy = (float) (tmpPoint.b - y);

            // The item with the largest tmpPoint.b among those where item.h().a(dx, dy) is true
            // wins. Ties keep the earlier index.
            if (item.h().a(dx, dy) && tmpPoint.b > maxY) {
                maxY = tmpPoint.b;
                minX = i;
            }

            // After the first such item, the distance fallback stops updating, and that item
            // replaces it after the loop.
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

        // A callback returning false leaves the gesture unconsumed, so hitTest returns false.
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

    @Override
    public int c_() {
        // maxCount stays at Integer.MAX_VALUE, so this equals items.size().
        return Math.min(items.size(), maxCount);
    }

    private final org.oscim.layers.marker.d.a tapListener = new org.oscim.layers.marker.d.a() {
        @Override
        public boolean a(int i) {
            if (listener == null)
                return false;

            Item item = items.get(i);
            // There is no bubble in this layer. The result is whatever onTap returns, so a
            // declined tap makes hitTest return false.
            return notifyTap(i, item);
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

    protected boolean notifyLongPress(int index, Item item) {
        // The cast matches hitTest, which passes only SignItems to the listeners.
        return listener.onLongPress(index, (SignItem) item);
    }

    public void reload() {
        items.clear();
        long currentId = Work.currentId();
        long projectId;
        for (Sign sign : SignList.getAll()) {
            projectId = sign.getProjectId();
            // Example: with currentId 7, a sign of project 7 is kept and one of project 3 is
            // skipped. With currentId 0, both are kept if they are visible.
            if (currentId == 0 || currentId == projectId) {
                if (sign.isVisible()) {
                    SignItem si = new SignItem(sign);
                    si.a(symbol);
                    si.setTitle(sign.getNameNat());
                    items.add((Item) si);
                }
            }
        }
        // The list is cleared and fully refilled before this single super.d() call.
        super.d();
    }

    /**
     * Reused by every hitTest call instead of allocating a point per item.
     */
    private final org.oscim.core.f tmpPoint = new org.oscim.core.f();
}
