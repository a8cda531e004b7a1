/*
 * Decides from static state whether a tile may be used. Every tile passes while bypass is on, and
 * so does every tile below zoom 16. Otherwise a tile passes only if it lies wholly inside the
 * loaded bounds. With no bounds loaded every tile passes, so the filter rejects nothing until
 * loadBounds has stored valid bounds and bypass is off.
 */
package sollerix.lib.maps.providers;

import sollerix.lib.Shared;
import sollerix.lib.download.GeoBounds;
import sollerix.lib.gps.geo.GeoMath;

import org.oscim.core.Tile;

public class OfflineTileFilter {
    /**
     * Starts true, so nothing is filtered until setBypassFilter(false) is called.
     */
    private static boolean bypassFilter = true;
    private static double minLat = 0;
    private static double maxLat = 0;
    private static double minLon = 0;
    private static double maxLon = 0;
    private static boolean boundsLoaded = false;

    public static void loadBounds(GeoBounds bounds) {
        // Sites apps without the region override never load bounds, so their tiles are not
        // restricted.
        if(Shared.AppConfig.getAppType() == Shared.AppType.Sites && !Shared.AppConfig.isMapOverrideRegionDownload()) {
            boundsLoaded = false;
        } else {
            if (bounds != null && bounds.isValid()) {
                org.oscim.core.a padded = bounds.padded(3000);
                minLat = padded.g();
                maxLat = padded.e();
                minLon = padded.h();
                maxLon = padded.f();
                boundsLoaded = true;
            } else {
                boundsLoaded = false;
            }
        }
    }

    public static void setBypassFilter(boolean shouldBypass) {
        bypassFilter = shouldBypass;
    }

    public static boolean isTileAllowed(Tile tile) {
        if(tile == null) {
            return false;
        }

        if(bypassFilter || tile.zoomLevel < 16)
            return true;

        if(boundsLoaded) {
            // Whatever the variable names suggest, left and right hold the latitudes of the tile's
            // two y edges, and top and bottom hold the longitudes of its two x edges. All four
            // must lie inside the bounds, so a tile that crosses the edge is rejected.
            double left = GeoMath.tileYToLatitude(tile.zoomLevel, tile.tileY);
            double top = GeoMath.tileXToLongitude(tile.zoomLevel, tile.tileX);
            double right = GeoMath.tileYToLatitude(tile.zoomLevel, tile.tileY + 1);
            double bottom = GeoMath.tileXToLongitude(tile.zoomLevel, tile.tileX + 1);
            if(left >= minLat && left <= maxLat && right >= minLat && right <= maxLat && top >= minLon && top <= maxLon && bottom >= minLon && bottom <= maxLon) {
                return true;
            }
            return false;
        }

        return true;
    }
}
