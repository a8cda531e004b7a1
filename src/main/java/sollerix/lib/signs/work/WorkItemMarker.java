/*
 * Puts a WorkItem on the map as a marker titled with the item's name, placed at its latitude and
 * longitude, with the item's image as the icon. The item is kept for getItem. When asked to update
 * its bubble, the marker measures the icon, shows and offsets the bubble at a point obtained from
 * the map view, and hands the WorkItem to the bubble if it is a PoiBubble.
 */
package sollerix.lib.signs.work;

import sollerix.lib.maps.providers.MapBubble;
import sollerix.lib.maps.providers.MapMarkerItem;

import android.graphics.Point;
import android.graphics.drawable.Drawable;

import org.oscim.android.MapView;
import org.oscim.layers.marker.MarkerSymbol;

public class WorkItemMarker extends MapMarkerItem {
    private WorkItem item;

    public WorkItemMarker(WorkItem p_item) {
        super(p_item.getName(), "", new org.oscim.core.c(p_item.getLatitude(), p_item.getLongitude()));
        item = p_item;
        super.setIcon(p_item.getImage());
    }

    @Override
    public void updateLayerPosition(MapBubble p_bubble, MapView p_mapView) {
        // With no icon set, the bubble is neither shown nor moved, and a PoiBubble does not
        // receive the item.
        Drawable icon = super.getIcon();

        if (icon != null) {
            int width = icon.getIntrinsicWidth();
            int height = icon.getIntrinsicHeight();
            Point hotspot = this.getHotspotPoint(MarkerSymbol.HotspotPlace.TOP_CENTER, width, height);
            Point around = this.getHotspotPoint(MarkerSymbol.HotspotPlace.CENTER, width, height);
            around.offset(-hotspot.x, -hotspot.y);
            org.oscim.core.f ppoint = new org.oscim.core.f();
            p_mapView.a().i().a(super.a(), ppoint);
            p_bubble.show(this, (int) ppoint.a, (int) ppoint.b);
            p_bubble.setOffset((int) ppoint.a, (int) -ppoint.b);

            if (p_bubble instanceof PoiBubble) {
                ((PoiBubble) p_bubble).setItem(item);
            }
        }
    }

    public WorkItem getItem() {
        return item;
    }
}
