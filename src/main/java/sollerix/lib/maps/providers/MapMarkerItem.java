/*
 * Map marker item that carries a title, description and icon, and can open a MapBubble for itself.
 * getHotspotPoint turns an anchor place into a pixel offset for an icon of a given size, and
 * updateLayerPosition combines two such offsets before showing the bubble.
 */
package sollerix.lib.maps.providers;

import android.graphics.Point;
import android.graphics.drawable.Drawable;

import org.oscim.android.MapView;
import org.oscim.layers.marker.MarkerSymbol;

public class MapMarkerItem extends org.oscim.layers.marker.c {
    private Drawable icon;
    private String snippet;
    private String title;
    private Object tag;
    private String description;

    public MapMarkerItem(String title, String description, org.oscim.core.c location) {
        super(title, description, location);
        this.title = title;
        this.description = description;
        this.snippet = null;
        this.icon = null;
        this.tag = null;
    }

    /**
     * Offsets are measured from the lower-left corner, with upward as negative y. For a 40×60
     * icon, CENTER gives (20, -30) and TOP_CENTER gives (20, -60). A null place is treated as
     * BOTTOM_CENTER.
     */
    public Point getHotspotPoint(org.oscim.layers.marker.MarkerSymbol.HotspotPlace hotspotPlace, int width, int height) {
        Point p = new Point();

        if(hotspotPlace == null)
            hotspotPlace = org.oscim.layers.marker.MarkerSymbol.HotspotPlace.BOTTOM_CENTER;

        switch(hotspotPlace) {
            case NONE:
                p.set(0, 0);
                break;
            case BOTTOM_CENTER:
                p.set(width / 2, 0);
                break;
            case LOWER_LEFT_CORNER:
                p.set(0, 0);
                break;
            case LOWER_RIGHT_CORNER:
                p.set(width, 0);
                break;
            case CENTER:
                p.set(width / 2, -height / 2);
                break;
            case LEFT_CENTER:
                p.set(0, -height / 2);
                break;
            case RIGHT_CENTER:
                p.set(width, -height / 2);
                break;
            case TOP_CENTER:
                p.set(width / 2, -height);
                break;
            case UPPER_LEFT_CORNER:
                p.set(0, -height);
                break;
            case UPPER_RIGHT_CORNER:
                p.set(width, -height);
                break;
        }
        return p;
    }

    public void updateLayerPosition(MapBubble layer, MapView mapView) {
        int width = 0;
        int height = 0;
        // Without an icon both sizes stay 0, so the offset passed to show is (0, 0).
        if (this.icon != null) {
            width = this.icon.getIntrinsicWidth();
            height = this.icon.getIntrinsicHeight();
        }

        Point center = getHotspotPoint(org.oscim.layers.marker.MarkerSymbol.HotspotPlace.CENTER, width, height);
        Point pos = getHotspotPoint(org.oscim.layers.marker.MarkerSymbol.HotspotPlace.TOP_CENTER, width, height);
        // This gives the offset from the icon's centre to its top centre. For a 40×60 icon, (20,
        // -60) minus (20, -30) is (0, -30), which becomes show's x and y.
        pos.offset(-center.x, -center.y);
        layer.show(this, pos.x, pos.y);
    }

    public org.oscim.core.c getLocation() {
        return a();
    }

    /**
     * Returns the same value as getLocation.
     */
    public org.oscim.core.c getPoint() {
        return a();
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Returns the title field, which setTitle can change after construction.
     */
    @Override
    public String d() {
        return this.title;
    }

    public String getDescription() {
        return this.description;
    }

    public String getSnippet() {
        return this.snippet;
    }

    public Drawable getIcon() {
        return this.icon;
    }
}
