/*
 * Popup shown over a map view. A subclass supplies the layout, binds a marker item into it and
 * reacts when it is hidden. The content sits in a full-size RelativeLayout that is added to the
 * map view's parent, anchored bottom-centre and shifted by margins. A static list holds bubbles
 * that finished showing, so hideAll can close them before another is shown. A bubble joins that
 * list and counts as visible only 250 ms after show.
 */
package sollerix.lib.maps.providers;

import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import org.oscim.android.MapView;

public abstract class MapBubble {
    /**
     * Holds the bubbles whose delayed show task has run. hide removes a bubble and hideAll empties
     * the list.
     */
    private static ArrayList<MapBubble> activeBubbles = new ArrayList<>();
    protected View contentView;
    protected RelativeLayout container;
    protected MapView mapView;
    /**
     * Stays false until the delayed task in show runs, so hide does nothing during a bubble's
     * first 250 ms.
     */
    protected boolean visible = false;
    private RelativeLayout.LayoutParams layoutParams;

    public abstract void bindItem(MapMarkerItem item);
    public abstract void onHidden();

    public MapBubble(int layoutId, MapView mapView) {
        this.mapView = mapView;
        this.visible = false;
        // The map view must already have a parent. The parent only supplies layout params during
        // inflation, because the view is inflated without attaching.
        ViewGroup group = (ViewGroup)mapView.getParent();

        Context context = mapView.getContext();
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.contentView = inflater.inflate(layoutId, group, false);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        this.container = new RelativeLayout(context);
        this.container.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        this.container.setLayoutParams(params);
        this.layoutParams = params;

        this.contentView.setDrawingCacheEnabled(true);
        this.container.setWillNotDraw(true);
        this.container.addView(this.contentView);
        this.visible = false;
        this.container.setVisibility(View.GONE);
    }

    /**
     * The margins move the bubble. A bottom margin of half the map height plus y lifts it to the
     * map's centre, and x shifts it sideways. For example, an 800 px tall map with y = -20 gives a
     * bottom margin of 380.
     */
    public void setOffset(int x, int y) {
        RelativeLayout.LayoutParams params = this.layoutParams;
        params.leftMargin = x;
        params.rightMargin = -x;
        params.topMargin = -y;
        params.bottomMargin = this.mapView.getHeight() / 2 + y;
        this.container.setLayoutParams(params);
        this.container.requestLayout();
    }

    /**
     * Returns whether any bubble was listed. A bubble still inside its 250 ms delay is not in the
     * list, so this call leaves it alone.
     */
    public static boolean hideAll() {
        boolean hadBubbles = false;
        // iterate over a copy, hide() removes the bubble from the list
        for(MapBubble bubble : new ArrayList<>(activeBubbles)) {
            bubble.hide();
            hadBubbles = true;
        }
        activeBubbles.clear();
        return hadBubbles;
    }

    public void show(MapMarkerItem item, int x, int y) {
        // Other bubbles are closed first. This one is then hidden as well in case it was already
        // showing, which also calls onHidden.
        hideAll();
        this.bindItem(item);
        hide();
        this.contentView.buildDrawingCache();
        this.container.setVisibility(View.VISIBLE);
        ViewGroup viewGroup = (ViewGroup)(this.mapView.getParent());

        // A second show within the delay finds the container still attached.
        if (this.container.getParent() != null) {
            ((ViewGroup) this.container.getParent()).removeView(this.container);
        }
        viewGroup.addView(this.container);
        // new Handler() binds to the calling thread's looper, so show must run on a thread that
        // has one. After 250 ms the bubble becomes visible and is listed.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                visible = true;
                activeBubbles.add(MapBubble.this);
            }
        }, 250);
    }

    public View getContentView() {
        return this.contentView;
    }

    public void hide() {
        // Only a visible bubble is detached, and at that point its container must still have a
        // parent.
        if (this.visible) {
            this.visible = false;
            ((ViewGroup)(this.container.getParent())).removeView(this.container);
            onHidden();
            activeBubbles.remove(this);
        }
    }
}
