// Stand-in for the VTM map library (org.oscim): Map (obfuscated name). Keeps the position (in its viewport),
// the layers and the listeners, and notifies them; it draws nothing (the view is a plain android View).
package org.oscim.map;

import android.os.Handler;
import android.os.Looper;

import org.oscim.core.MercatorProjection;
import org.oscim.event.EventDispatcher;
import org.oscim.event.Gesture;

public class b {
    /** UpdateListener: called after the map was updated, with the new position. */
    public interface a {
        void a(org.oscim.event.a event, org.oscim.core.e mapPosition);
    }

    /** InputListener: called with each touch event on the map view. */
    public interface b_2 {
        void a(org.oscim.event.a event, org.oscim.event.e motionEvent);
    }

    /** Map update without a position change. */
    public static final org.oscim.event.a g = new org.oscim.event.a("update");
    private static final org.oscim.event.a POSITION_EVENT = new org.oscim.event.a("position");
    private static final org.oscim.event.a INPUT_EVENT = new org.oscim.event.a("input");

    /** Update listeners. */
    public final EventDispatcher<a> k = new EventDispatcher<>();
    /** Input listeners. */
    public final EventDispatcher<b_2> l_2 = new EventDispatcher<>();

    private final org.oscim.android.MapView view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final d viewport;
    private final Layers layers = new Layers(this);
    private final Animator animator = new Animator(this);
    private final org.oscim.core.e lastNotified = new org.oscim.core.e();
    private boolean updatePending;

    public b(org.oscim.android.MapView view) {
        this(view, new d());
    }

    protected b(org.oscim.android.MapView view, d viewport) {
        this.view = view;
        this.viewport = viewport;
        viewport.setMapPosition(new org.oscim.core.e());
    }

    public void setViewSize(int width, int height) {
        viewport.setScreenSize(width, height);
        a(true);
    }

    /** Width of the view in pixels. */
    public int a() {
        return viewport.width;
    }

    /** Height of the view in pixels. */
    public int b() {
        return viewport.height;
    }

    /** Requests a redraw. */
    public void c() {
        if (view != null)
            view.postInvalidate();
    }

    /** Updates the map: the update listeners are told once, on the main thread. */
    public void a(boolean redraw) {
        synchronized (this) {
            if (updatePending)
                return;
            updatePending = true;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (b.this) {
                    updatePending = false;
                }
                org.oscim.core.e pos = h();
                org.oscim.event.a event = lastNotified.d() == pos.d() && lastNotified.a == pos.a
                        && lastNotified.b == pos.b && lastNotified.c == pos.c && lastNotified.bearing == pos.bearing
                        && lastNotified.tilt == pos.tilt ? g : POSITION_EVENT;
                lastNotified.b(pos);
                for (a listener : k.getListeners())
                    listener.a(event, h());
            }
        });
        if (redraw)
            c();
    }

    public void a(Runnable action, long delay) {
        handler.postDelayed(action, delay);
    }

    /** Copy of the current position. */
    public org.oscim.core.e h() {
        org.oscim.core.e pos = new org.oscim.core.e();
        viewport.d(pos);
        return pos;
    }

    public void a(org.oscim.core.e position) {
        viewport.setMapPosition(position);
        a(true);
    }

    /** Geo bounds of the visible area, grown by expand pixels on each side. */
    public org.oscim.core.a a(int expand) {
        org.oscim.core.b box = new org.oscim.core.b();
        viewport.a(box, expand);
        double minLon = Math.max(-180, MercatorProjection.d(box.a));
        double maxLon = Math.min(180, MercatorProjection.d(box.b));
        return new org.oscim.core.a(MercatorProjection.b(box.d), minLon, MercatorProjection.b(box.c), maxLon);
    }

    public d i() {
        return viewport;
    }

    public Layers j() {
        return layers;
    }

    public Animator k() {
        return animator;
    }

    /** Clears what was loaded for the map and updates it. */
    public void g() {
        a(true);
    }

    /** Detaches all layers and drops the listeners. */
    public void f() {
        while (layers.size() > 0)
            layers.remove(layers.size() - 1);
        k.clear();
        l_2.clear();
        handler.removeCallbacksAndMessages(null);
    }

    public void a(org.oscim.theme.b theme, boolean allLayers) {
        org.oscim.renderer.h.a(theme.getMapBackground());
        g();
    }

    /** Hands a gesture to the enabled layers that listen for gestures, top layer first, until one takes it. */
    public boolean handleGesture(Gesture gesture, org.oscim.event.e event) {
        for (int i = layers.size() - 1; i >= 0; i--) {
            org.oscim.layers.d layer = layers.get(i);
            if (layer.g() && layer instanceof org.oscim.event.d && ((org.oscim.event.d) layer).a(gesture, event))
                return true;
        }
        return false;
    }

    /** Hands a touch event to the input listeners. */
    public void handleInput(org.oscim.event.e event) {
        for (b_2 listener : l_2.getListeners())
            listener.a(INPUT_EVENT, event);
    }
}
