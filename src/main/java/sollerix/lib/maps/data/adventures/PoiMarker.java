package sollerix.lib.maps.data.adventures;

import sollerix.lib.maps.providers.MapBubble;
import sollerix.lib.maps.providers.MapMarkerItem;

import org.oscim.android.MapView;
import org.oscim.layers.marker.MarkerSymbol;

/**
 * Map marker of one point of interest. Its bubble shows and opens that point.
 */
public class PoiMarker extends MapMarkerItem {
    private final Poi poi;

    public PoiMarker(Poi poi) {
        super(poi.getName(), "", new org.oscim.core.c(poi.getLatitude(), poi.getLongitude()));
        this.poi = poi;
    }

    public Poi getPoi() {
        return poi;
    }

    public void setMarker(MarkerSymbol symbol) {
        super.a(symbol);
    }

    /**
     * A caption, when the point has one, becomes the marker's title.
     */
    public void setLabel(String label) {
        if (label != null && label.length() != 0) {
            super.setTitle(label);
        }
    }

    public void showBubble(MapBubble bubble, MapView mapView) {
        super.updateLayerPosition(bubble, mapView);
    }
}
