/*
 * Wraps a site as a map marker titled with the site's name and using its marker drawable as the
 * icon. When the marker's bubble is placed, the bubble is shown and offset using values computed
 * from the marker location. The site is then handed to a SiteBubble or an AdventureBubble, so that
 * the bubble holds it.
 */
package sollerix.lib.sites;

import sollerix.lib.maps.providers.MapBubble;
import sollerix.lib.maps.providers.MapMarkerItem;

import android.graphics.Point;
import android.graphics.drawable.Drawable;

import org.oscim.android.MapView;
import org.oscim.layers.marker.MarkerSymbol;

public class SiteMarker extends MapMarkerItem {

    private Site site;

    public SiteMarker(Site site) {
        super(site.getName(), "", new org.oscim.core.c(site.getLatitude(), site.getLongitude()));
        this.site = site;
        super.setIcon(site.getMarkerDrawable());
    }

    @Override
    public org.oscim.core.c getLocation() {
        return super.getLocation();
    }

    @Override
    public void updateLayerPosition(MapBubble bubble, MapView mapView) {
        Drawable icon = super.getIcon();
        // Without an icon, the bubble is neither shown nor given the site.
        if (icon != null) {
            int w = icon.getIntrinsicWidth();
            int h = icon.getIntrinsicHeight();
            Point origin = getHotspotPoint(MarkerSymbol.HotspotPlace.TOP_CENTER, w, h);
            getHotspotPoint(MarkerSymbol.HotspotPlace.CENTER, w, h).offset(-origin.x, -origin.y);
            org.oscim.core.f drawSize = new org.oscim.core.f();
            mapView.a().i().a(super.getLocation(), drawSize);
            bubble.show(this, (int)drawSize.a, (int)drawSize.b);
            bubble.setOffset((int)drawSize.a, (int)-drawSize.b);

            // The site goes only to these two bubble types; any other bubble is shown without it.
            if (bubble instanceof SiteBubble) {
                ((SiteBubble)bubble).setSite(this.site);
            } else if (bubble instanceof sollerix.lib.maps.data.adventures.AdventureBubble) {
                ((sollerix.lib.maps.data.adventures.AdventureBubble)bubble).setSite(this.site);
            }
        }
    }

}
