package sollerix.lib;

import org.oscim.android.MapView;

/**
 * A selection made on the map's view. While one is under way the map's own point actions wait;
 * nothing in the app starts one yet, so it is never under way.
 */
public class MapSelection {
    private MapView mapView;

    public void attach(MapView mapView) {
        this.mapView = mapView;
    }

    public boolean isActive() {
        return false;
    }
}
