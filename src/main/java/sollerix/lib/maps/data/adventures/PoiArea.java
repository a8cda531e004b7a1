package sollerix.lib.maps.data.adventures;

import sollerix.lib.download.GeoBounds;

/**
 * The area a point of interest covers, stored as "minLat,minLon,maxLat,maxLon"; empty for a plain
 * point.
 */
public class PoiArea {
    private final GeoBounds bounds;

    PoiArea(String text) {
        this.bounds = GeoBounds.fromString(text);
    }

    public boolean isDefined() {
        return bounds != null;
    }

    public GeoBounds getBounds() {
        return bounds;
    }
}
