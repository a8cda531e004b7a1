/*
 * A map info bubble for a site. Tapping its image or its content view opens ActivityLinkPoi for
 * the current site, closes the map menus when the host is an ActivityMap, and hides the bubble.
 * setSite must be called before any tap; SiteMarker.updateLayerPosition does this when it shows
 * the bubble.
 */
package sollerix.lib.sites;

import sollerix.lib.R;
import sollerix.lib.activities.ActivityLinkPoi;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.maps.providers.BubbleOverlay;
import sollerix.lib.maps.providers.MapMarkerItem;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import org.oscim.android.MapView;

public class SiteBubble extends BubbleOverlay {

    private Site site;

    private ImageView bubbleImage;

    public SiteBubble(final MapView mapView) {
        super(R.layout.bubble_adventure_poi, mapView);

        this.bubbleImage = (ImageView)super.layoutView.findViewById(R.id.bubble_image);
        this.bubbleImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SiteBubble.this.openSiteLink(mapView);
            }
        });

        super.getContentView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SiteBubble.this.openSiteLink(mapView);
            }
        });

    }

    private void openSiteLink(MapView mapView) {
        Intent intent = new Intent(mapView.getContext(), ActivityLinkPoi.class);
        // The target activity receives the site's row id under the key site_id, so a site must
        // already be set.
        intent.putExtra("site_id", site.getRowId());
        mapView.getContext().startActivity(intent);
        Context context = mapView.getContext();
        if (context instanceof ActivityMap) {
            ((ActivityMap)context).closeMenus();
        }
        // The bubble is hidden whether or not the context was an ActivityMap.
        super.hide();
    }

    @Override
    public void setMarkerItem(MapMarkerItem markerItem) {
        super.setMarkerItem(markerItem);
    }

    public void setSite(Site site) {
        this.site = site;
    }
}
