// Stand-in for the VTM map library (org.oscim): MapView. A plain android View that holds the Map, keeps its
// viewport size, turns touches into map input and gestures (drag pans the map), and draws only the background colour.
package org.oscim.android;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import org.oscim.core.f;
import org.oscim.event.Gesture;
import org.oscim.map.b;

public class MapView extends View {
    private final b map;
    private final GestureDetector detector;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        if (!isInEditMode())
            a_2.a(context);
        map = new b(this);
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                map.handleGesture(Gesture.PRESS, toMapEvent(e));
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return map.handleGesture(Gesture.TAP, toMapEvent(e));
            }

            @Override
            public void onLongPress(MotionEvent e) {
                map.handleGesture(Gesture.LONG_PRESS, toMapEvent(e));
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (map.handleGesture(Gesture.DOUBLE_TAP, toMapEvent(e)))
                    return true;
                org.oscim.core.e pos = map.h();
                pos.a(pos.c * 2);
                map.a(pos);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                org.oscim.core.e pos = map.h();
                f centre = new f();
                map.i().a(map.a() / 2.0 + distanceX, map.b() / 2.0 + distanceY, centre);
                pos.a = centre.a;
                pos.b = centre.b;
                map.a(pos);
                return true;
            }
        });
    }

    private static org.oscim.event.e toMapEvent(MotionEvent e) {
        return new org.oscim.event.e(e.getActionMasked(), e.getX(), e.getY());
    }

    /** The map shown by this view. */
    public b a() {
        return map;
    }

    /**
     * In this stub this does nothing, whereas VTM's MapView pauses its map here.
     */
    public void onPause() {
    }

    public void onResume() {
        map.a(true);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        map.setViewSize(w, h);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        map.handleInput(toMapEvent(event));
        detector.onTouchEvent(event);
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(org.oscim.renderer.h.getBackgroundColor());
    }
}
