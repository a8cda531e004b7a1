package sollerix.lib.signs.work;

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

/**
 * Map bubble for one WorkItem. Tapping the image or the bubble opens the link screen.
 */
public class PoiBubble extends BubbleOverlay {

  private WorkItem item;
  private ImageView image;

  public PoiBubble(MapView map) {
    super(R.layout.bubble_adventure_poi, map);
    image = (ImageView) layout.findViewById(R.id.bubble_image);
    image.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        openLink(map);
      }
    });
    getBubbleView().setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        openLink(map);
      }
    });
  }

  /**
   * setItem must have been called before a tap, since the item's id is sent as "site_id". Menus
   * are closed only when the host is ActivityMap.
   */
  private void openLink(MapView map) {
    Intent intent = new Intent(map.getContext(), ActivityLinkPoi.class);
    intent.putExtra("site_id", item.getId());
    map.getContext().startActivity(intent);
    Context ctx = map.getContext();
    if (ctx instanceof ActivityMap) {
      ((ActivityMap) ctx).closeMenus();
    }
    super.close();
  }

  @Override
  public void onBind(MapMarkerItem item) {
    super.onBind(item);
  }

  public void setItem(WorkItem item) {
    this.item = item;
  }

}
