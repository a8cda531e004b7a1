package sollerix.lib.signs.work;

import sollerix.lib.R;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.maps.providers.BubbleOverlay;
import sollerix.lib.maps.providers.MapMarkerItem;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import org.oscim.android.MapView;

/**
 * Map bubble for one WorkItem. Tapping the image or the bubble opens the item's editor.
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
   * Opens the item's editor; setItem must have been called before a tap. The map receives the
   * editor's result under request code 1006. Menus are closed only when the host is ActivityMap.
   */
  private void openLink(MapView map) {
    Intent intent = new Intent(map.getContext(), ActivityWorkItem.class);
    intent.putExtra("id", item.getId());
    intent.putExtra("from_map", true);
    Context ctx = map.getContext();
    if (ctx instanceof Activity) {
      ((Activity) ctx).startActivityForResult(intent, 1006);
    } else {
      ctx.startActivity(intent);
    }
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
