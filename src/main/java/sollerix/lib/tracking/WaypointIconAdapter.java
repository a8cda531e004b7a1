/*
 * Adapts the waypoint icon catalog to list and spinner rows that show each icon's drawable and
 * label. Positions follow the WaypointIcons list, and getIconIndex turns a stored icon id back
 * into a position for selection. getView recycles a row only when its holder's id equals the
 * item's id; otherwise it inflates a new row.
 */
package sollerix.lib.tracking;

import sollerix.lib.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

public class WaypointIconAdapter extends BaseAdapter implements SpinnerAdapter
{
  private LayoutInflater inflater;
  private WaypointIcons icons;

  public WaypointIconAdapter ( Context context, boolean viewAll )
    {
    inflater = LayoutInflater.from ( context );
    icons = new WaypointIcons( context, viewAll );
    }
  
  /**
   * An icon id of 0 is looked up as id 1, and an id not in the catalog maps to position 0.
   */
  public int getIconIndex( int iconId ) { return icons.indexOfId( (iconId == 0) ? 1 : iconId ); }
  @Override public int getCount()  { return icons.size(); }
  @Override public Object getItem (int position) { return icons.get( position ); }
  /**
   * The row id is the icon id rather than the position.
   */
  @Override public long getItemId (int position) { return icons.get( position ).getId(); }

  @Override public View getView( int position, View view, ViewGroup parent )
    {
    WaypointIcon item = icons.get( position );
    
    WaypointIconViewHolder holder;      
    if ( view != null )
      {
      holder = (WaypointIconViewHolder)view.getTag();
      // On a mismatch the recycled row is dropped, so a fresh one is inflated and tagged below.
      if ( holder.id != item.getId() )
        {
        view = null;
        holder = null;
        }
      }
    else
      {
      holder = null;
      }

    if (view == null)
      {
      view = inflater.inflate( R.layout.list_item_point_ico, null );
    
      holder = new WaypointIconViewHolder();
      holder.iconView = (ImageView)view.findViewById( R.id.imgType );
      holder.nameView = (TextView)view.findViewById( R.id.txtName );
      view.setTag ( holder );
      }
    
    holder.iconView.setImageResource( item.getDrawableId() );
    holder.nameView.setText( item.getLabel() );
    return view;
    }

  /**
   * Caches the row's widgets. The id field is compared against the item's id when a row is reused.
   */
  private class WaypointIconViewHolder
    {
    public long id;
    public ImageView iconView;
    public TextView nameView;
    }
  }
