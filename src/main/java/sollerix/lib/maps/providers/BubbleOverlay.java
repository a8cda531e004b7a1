/*
 * Extends MapBubble so that binding an item only records it: bindItem goes through onBind to
 * setMarkerItem, so a subclass can override onBind and call up to keep the item stored. layout and
 * layoutView both hold the contentView set by the superclass constructor. onHidden does nothing,
 * and close only hides the bubble.
 */
package sollerix.lib.maps.providers;

import android.view.View;

import org.oscim.android.MapView;

/**
 * A MapBubble that remembers the marker it shows. Subclasses find their views in layout.
 */
public class BubbleOverlay extends MapBubble {
    protected final View layout;
    protected final View layoutView;
    private MapMarkerItem markerItem;

    public BubbleOverlay(int layoutId, MapView mapView) {
        super(layoutId, mapView);
        this.layout = contentView;
        this.layoutView = contentView;
    }

    public View getBubbleView() {
        return contentView;
    }

    @Override
    public void bindItem(MapMarkerItem item) {
        onBind(item);
    }

    public void onBind(MapMarkerItem item) {
        setMarkerItem(item);
    }

    public void setMarkerItem(MapMarkerItem item) {
        this.markerItem = item;
    }

    @Override
    public void onHidden() {
    }

    public void close() {
        hide();
    }
}
