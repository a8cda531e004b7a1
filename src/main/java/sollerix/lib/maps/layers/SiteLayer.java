/*
 * Shows the sites of one region as SiteMarkers loaded on a background thread, and passes taps and
 * long presses to a SiteListener. The constructor calls loadSites, which only acts when the app
 * type is Sites. It clears the list and starts SiteLoader, which appends markers through addSite
 * and then posts a message whose handler calls d() on the layer. The list is a synchronized
 * wrapper because the loader thread fills it while gesture handling reads it. Gestures go through
 * hitTest to tapListener, which can reposition a marker's bubble through the shared SiteBubble
 * provider.
 */
package sollerix.lib.maps.layers;

import sollerix.lib.AppBase;
import sollerix.lib.Shared;
import sollerix.lib.maps.providers.MapBubble;
import sollerix.lib.sites.BitmapCache;
import sollerix.lib.sites.Site;
import sollerix.lib.sites.SiteBubble;
import sollerix.lib.sites.SiteList;
import sollerix.lib.sites.SiteMarker;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.oscim.android.MapView;
import org.oscim.event.Gesture;
import org.oscim.layers.marker.MarkerSymbol;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SiteLayer<Item extends org.oscim.layers.marker.c> extends org.oscim.layers.marker.d implements org.oscim.event.d {

    static final Logger log = LoggerFactory.getLogger(SiteLayer.class);

    public interface SiteListener<T> {
        boolean onTap(int index, SiteMarker item);
        boolean onLongPress(int index, SiteMarker item);
    }
    private int maxCount = Integer.MAX_VALUE;

    private MapView mapView;
    private List<Item> items;
    private SiteListener<SiteMarker> listener;
    private MapBubble provider;

    public SiteLayer(MapView mapView, SiteListener<SiteMarker> listener) {
        // Passes a null MarkerSymbol to the superclass, because addSite gives each marker its own
        // symbol.
        super(mapView.a(), (MarkerSymbol) null);
        this.mapView = mapView;

        this.items = Collections.synchronizedList(new ArrayList<>());
        this.listener = listener;
        // One SiteBubble is created here and reused for every tapped marker.
        this.provider = new SiteBubble(mapView);
        loadSites();
    }

    private void addSite(Site site) {
        SiteMarker siteMarker = new SiteMarker(site);
        // Each site gets its own symbol scaled to AppBase's default size. addSite does not call
        // d(); the loader's message does that once after all sites are added.
        siteMarker.a(new MarkerSymbol(site.getScaledIcon(AppBase.getInstance().getDefaultSize()), MarkerSymbol.HotspotPlace.CENTER));
        siteMarker.setTitle(site.getName());
        items.add((Item) siteMarker);
    }

    protected Item getItem(int i) {
        return items.get(i);
    }

    protected boolean notifyTap(int index, Item item) {
        if (item instanceof SiteMarker) {
            return listener.onTap(index, (SiteMarker) item);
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

        // Same offset as in the other marker layers. For example, e.b() = 300 with b_3.a() = 600
        // gives x = 0.
        int x = (int) e.b() - b_3.a() / 2;
        int y = (int) e.c() - b_3.b() / 2;

        int activeItem = -1;
        // A squared-distance limit. dx = 30, dy = 40 gives exactly 2500 and is accepted; dx = 31
        // gives 2561 and is skipped.
        double minDist = 2500;

        int minX = -1;
        double maxY = -Double.MAX_VALUE;

        org.oscim.core.a bbox = b_3.a(128);

        org.oscim.map.d map = b_3.i();

        for (int i = 0; i < numItems; i++) {
            Item item = items.get(i);
            // Items that are not SiteMarkers, or that fail bbox.a, are skipped before projection.
            if ( !(item instanceof SiteMarker) || !bbox.a(item.d))
                continue;

            map.a(item.a(), tmpPoint);

            float dx = (float) (tmpPoint.a - x);
            float dy = (float) (tmpPoint.b - y);

            // Among items where item.h().a(dx, dy) is true, the largest tmpPoint.b wins. The
            // strict > keeps the earlier index on a tie.
            if (item.h().a(dx, dy) && tmpPoint.b > maxY) {
                maxY = tmpPoint.b;
                minX = i;
            }

            // Once such an item is found, nearer fallback candidates no longer matter, because it
            // replaces them after the loop.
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

    public void loadSites() {
        // When the app type is not Sites, the current items are left as they are and nothing is
        // loaded.
        if (Shared.AppConfig.getAppType() == Shared.AppType.Sites) {
            items.clear();
            new SiteLoader(this).execute();
        }
    }

    @Override
    public int c_() {
        // maxCount never changes, so this is items.size() at the moment of the call.
        return Math.min(items.size(), maxCount);
    }

    private final org.oscim.layers.marker.d.a tapListener = new org.oscim.layers.marker.d.a() {
        @Override
        public boolean a(int i) {
            // The listener is checked first because notifyTap calls it without a null check.
            if (listener == null)
                return false;

            Item item = items.get(i);
            if (item instanceof SiteMarker) {
                if (notifyTap(i, item))
                    return true;
                // A SiteMarker tap that the listener declines is still consumed. The provider is
                // only used when b_3 or c holds text.
                if ((item.b_3 != null && item.b_3.length() != 0) || (item.c != null && item.c.length() != 0)) {
                    ((SiteMarker) item).updateLayerPosition(provider, mapView);
                    return true;
                }
            } else {
                // hitTest passes only SiteMarkers, so this branch is not reached from it.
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

    protected boolean notifyLongPress(int index, Item item) {
        // The cast matches hitTest's filter, which passes only SiteMarkers.
        return listener.onLongPress(index, (SiteMarker) item);
    }

    private final org.oscim.core.f tmpPoint = new org.oscim.core.f();

    private static class SiteLoader implements Runnable {

        /**
         * This field is static, so each new loader replaces it. The handler then calls d() on the
         * layer given to the most recent loader.
         */
        private static SiteLayer siteLayer;
        /**
         * Created when the class loads, so it binds to that thread's Looper, and d() runs there,
         * not on the loader thread. The message's object is not read.
         */
        private static Handler mActivityHandler = new Handler() {
            @Override
            public void handleMessage(Message m) {
                SiteLayer siteLayer = SiteLoader.siteLayer;
                siteLayer.d();
            }
        };
        private ExecutorService exec;

        SiteLoader(SiteLayer siteLayer) {
            this.siteLayer = siteLayer;
        }

        private void execute() {
            // Each load uses a new one-thread pool, which run() shuts down at its end so the
            // thread does not outlive the task.
            exec = Executors.newFixedThreadPool(1);
            exec.execute(this);
        }

        public void run() {
            try {
                // The bitmap cache is cleared before loading and again after the message is sent.
                // On an exception, the second clear is skipped.
                BitmapCache.clearCache();
                SiteList loadSites = SiteList.loadByRegion(1002L);
                for (Site site : loadSites) {
                    siteLayer.addSite(site);
                }

                Message msg = mActivityHandler.obtainMessage(-1, loadSites);
                mActivityHandler.sendMessage(msg);
                BitmapCache.clearCache();
            } catch (Exception e) {
                log.error("Failed to load sites", e);
                // After a failure, an empty message still triggers d(), so sites added before the
                // exception stay in the list.
                mActivityHandler.sendEmptyMessage(-1);
            }

            // Shutdown task
            exec.shutdown();
            exec = null;
        }
    }
}
