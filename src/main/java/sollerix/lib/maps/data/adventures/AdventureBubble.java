/*
 * A map bubble that shows the bound marker's icon and, on a tap, starts ActivityLinkPoi for a site
 * or a point, then closes the map's menus and hides itself. bindItem clears both targets, so a
 * site takes effect only if setSite is called after bindItem. In openLink a site wins over a
 * point.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.R;
import sollerix.lib.activities.ActivityLinkPoi;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.maps.providers.MapBubble;
import sollerix.lib.maps.providers.MapMarkerItem;
import sollerix.lib.sites.Site;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import org.oscim.android.MapView;

/**
 * Bubble over a point of interest or a site marker. A tap opens the point's or the site's page.
 */
public class AdventureBubble extends MapBubble {
    private final ImageView image;
    private Poi poi;
    private Site site;

    public AdventureBubble(MapView mapView) {
        super(R.layout.bubble_adventure_poi, mapView);
        // contentView is the layout inflated by MapBubble from the resource passed to super, so
        // the image is looked up once here.
        this.image = (ImageView) contentView.findViewById(R.id.bubble_image);
        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openLink();
            }
        });
    }

    @Override
    public void bindItem(MapMarkerItem item) {
        // Clearing both targets first stops a tap from opening the previous marker's page.
        site = null;
        poi = null;
        if (item instanceof PoiMarker) {
            poi = ((PoiMarker) item).getPoi();
            image.setImageResource(poi.getIconRes());
        } else if (item.getIcon() != null) {
            image.setImageDrawable(item.getIcon());
        }
    }

    @Override
    public void onHidden() {
    }

    public void setSite(Site site) {
        this.site = site;
    }

    /**
     * A stored point opens by id, a bare one by its position.
     */
    private void openLink() {
        Context context = mapView.getContext();
        Intent intent = new Intent(context, ActivityLinkPoi.class);
        if (site != null) {
            intent.putExtra("site_id", site.getRowId());
        } else if (poi != null && poi.getId() != 0) {
            intent.putExtra("args_id", poi.getId());
        } else if (poi != null) {
            intent.putExtra("poi_id", poi.getExternalId());
            intent.putExtra("args_lat", poi.getLatitude());
            intent.putExtra("args_lng", poi.getLongitude());
        } else {
            // With nothing bound, no activity starts and the bubble stays visible.
            return;
        }
        context.startActivity(intent);
        // Menus are closed only when the bubble lives in an ActivityMap.
        if (context instanceof ActivityMap) {
            ((ActivityMap) context).closeMenus();
        }
        hide();
    }
}
