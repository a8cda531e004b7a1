/*
 * Adapts a list of activity profiles to list rows, one row per profile, each with an icon, a name,
 * text for the time and distance interval and a color bar. The localized strings are read once in
 * the constructor, and formatDetails combines them for each row. getView reuses a recycled row
 * only when its tag holds the same profile id; otherwise it inflates a fresh row and binds it. It
 * then refreshes every widget from the profile.
 */
package sollerix.lib.tracking;

import sollerix.lib.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class TrackAdapter extends BaseAdapter
{
  private LayoutInflater inflater;
  private ActivityProfileList profiles;
  private String detailsFormat;
  private String automaticLabel;
  private String metersLabel;
  private String secondsLabel;

  public TrackAdapter ( Context context )
    {
    inflater = LayoutInflater.from ( context );
    detailsFormat = context.getString ( R.string.label_profiles_details );
    automaticLabel = context.getString ( R.string.label_profiles_automatic );
    metersLabel = context.getString ( R.string.label_profiles_meters );
    secondsLabel = context.getString ( R.string.label_profiles_seconds );
    profiles = new ActivityProfileList ();
    }

  /**
   * Builds the details text, showing the automatic label instead of a number for an interval of 0.
   * For example, time 0 and distance 50 give String.format(detailsFormat, automaticLabel, "50 " +
   * metersLabel).
   */
  private String formatDetails( int timeInterval, int distanceInterval )
    {
    String timeLabel = (timeInterval == 0) ? automaticLabel : timeInterval + " " + secondsLabel;
    String distLabel = (distanceInterval == 0) ? automaticLabel : distanceInterval + " " + metersLabel;
    return String.format( detailsFormat, timeLabel, distLabel );
    }

  @Override public int getCount ()  { return profiles.size(); }
  @Override public Object getItem (int position) { return profiles.get( position ); }
  /**
   * The row id is the profile id, not the position.
   */
  @Override public long getItemId (int position) { return profiles.get( position ).getProfileId(); }

  @Override public View getView( int position, View view, ViewGroup parent )
    {
    TrackViewHolder holder;
    ActivityProfile item = profiles.get( position );
    
    if ( view != null )
      {
      holder = (TrackViewHolder)view.getTag();
      // Rows are reused only for the same profile id. A row tied to another profile is dropped so
      // that a fresh one is inflated below.
      if ( holder.profileKey != item.getProfileId() )
        {
        holder = null;
        view = null;
        }
      }
    else
      {
      holder = null;
      }
      
    if (view == null)
      {
      view = inflater.inflate( R.layout.list_item_profile, null );
    
      holder = new TrackViewHolder();
      holder.typeIcon = (ImageView)view.findViewById( R.id.imgType );
      holder.nameView = (TextView)view.findViewById( R.id.txtName );
      holder.detailsView = (TextView)view.findViewById( R.id.txtDetails );
      holder.colorBar = (ImageView)view.findViewById( R.id.imgColor );
      holder.profileKey = item.getProfileId();
    
      view.setTag ( holder );
      }

    holder.typeIcon.setImageResource( item.getIconRes() );
    // Only the profile with id 0xff gets this icon background. Rows are never reused across
    // profile ids, so the background does not carry over to other rows.
    if ( item.getProfileId() == 0xff )
      {
      holder.typeIcon.setBackgroundColor ( 0xffa4b897 );
      }
    holder.nameView.setText( item.getNameRes() );
    holder.detailsView.setText( formatDetails( item.getTimeInterval(), item.getDistanceInterval() ) );
    holder.colorBar.setBackgroundColor( item.getColor() );
    return view;
    }

  /**
   * Holds the row widgets, looked up once when the row is inflated, and the profile id the row was
   * built for.
   */
  private class TrackViewHolder
    {
    private ImageView typeIcon;
    private TextView nameView;
    private TextView detailsView;
    private ImageView colorBar;
    private int profileKey;
    }
  }
