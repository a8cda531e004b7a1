package sollerix.lib.maps.map;

import java.util.ArrayList;

/**
 * Regions that map layers cover. Global spans the whole map, so every layer's area meets it.
 */
public enum MapRegion {
    Global(-85.0511, -180.0, 85.0511, 180.0),
    Greece(34.7, 19.3, 41.8, 29.7),
    France(41.3, -5.2, 51.1, 9.6);

    private final org.oscim.core.a bounds;

    MapRegion(double minLat, double minLon, double maxLat, double maxLon) {
        this.bounds = new org.oscim.core.a(minLat, minLon, maxLat, maxLon);
    }

    /**
     * The regions whose bounds overlap the box, so Global is always among them.
     */
    public static MapRegion[] covering(org.oscim.core.a box) {
        ArrayList<MapRegion> result = new ArrayList<>();
        for (MapRegion region : values()) {
            if (box.getMinLatitude() <= region.bounds.getMaxLatitude() && box.getMaxLatitude() >= region.bounds.getMinLatitude()
                    && box.getMinLongitude() <= region.bounds.getMaxLongitude() && box.getMaxLongitude() >= region.bounds.getMinLongitude()) {
                result.add(region);
            }
        }
        return result.toArray(new MapRegion[result.size()]);
    }
}
