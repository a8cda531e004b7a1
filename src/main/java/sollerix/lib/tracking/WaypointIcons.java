/*
 * Builds the waypoint icon catalog from four parallel resource arrays: ids, drawables, labels and
 * hotspot codes. They must have equal lengths, since every index is read from each. Unless viewAll
 * is set, the first entry is dropped from all four arrays. Lookups by icon id scan the id array
 * linearly, and getSymbol turns a match into a map marker symbol with its hotspot, falling back to
 * a default symbol.
 */
package sollerix.lib.tracking;

import sollerix.lib.R;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;

import java.util.ArrayList;

import org.oscim.android.canvas.AndroidGraphics;
import org.oscim.layers.marker.MarkerSymbol;
import org.oscim.layers.marker.MarkerSymbol.HotspotPlace;

public class WaypointIcons extends ArrayList<WaypointIcon>
{
  private Resources resources;
  private int[] iconIds;
  private int[] drawableIds;
  private String[] labels;
  private int[] hotspots;
  private MarkerSymbol defaultSymbol;
  
  public WaypointIcons ( Context context, boolean viewAll )
    {
    resources = context.getResources();
    
    iconIds = resources.getIntArray( R.array.way_point_ids );
    drawableIds = loadResourceIds( R.array.way_point_drawables );
    labels = resources.getStringArray( R.array.way_point_strings );
    hotspots = resources.getIntArray( R.array.way_point_hotspots );
    
    //-- drop the first icon
    if ( ! viewAll )
      {
      iconIds = dropFirst( iconIds );
      drawableIds = dropFirst( drawableIds );
      labels = dropFirst( labels );
      hotspots = dropFirst( hotspots );
      }
    
    // Each index i creates one WaypointIcon, so list positions match the array indexes used by the
    // lookups below.
    for ( int i = 0; i < iconIds.length; i++ )
      {
      super.add( new WaypointIcon( iconIds[i], drawableIds[i], labels[i] ) );
      }
    
    // The default symbol uses the first remaining drawable, anchored at the bottom center. It is
    // null if the symbol cannot be built.
    defaultSymbol = createSymbol( drawableIds[ 0 ], HotspotPlace.BOTTOM_CENTER );
    }
    
  /**
   * Copies all but the first element. An empty source would give a negative array length and
   * throw.
   */
  private int[] dropFirst ( int[] source )
    {
    int[] buffer = new int[ source.length - 1 ];
    for ( int i = 0; i < buffer.length; i++ )
      {
      buffer[i] = source[i + 1];
      }
    return buffer;
    }
    
  private String[] dropFirst ( String[] source )
    {
    String[] buffer = new String[ source.length - 1 ];
    for ( int i = 0; i < buffer.length; i++ )
      {
      buffer[i] = source[i + 1];
      }
    return buffer;
    }
  
  /**
   * Maps hotspot codes 0 to 8 to anchor points; any other code falls back to the bottom center.
   */
  private HotspotPlace toHotspotPlace ( int idx )
    {
    switch ( idx )
      {
      case 0: return HotspotPlace.CENTER;
      case 1: return HotspotPlace.UPPER_LEFT_CORNER;
      case 2: return HotspotPlace.TOP_CENTER;
      case 3: return HotspotPlace.UPPER_RIGHT_CORNER;
      case 4: return HotspotPlace.RIGHT_CENTER;
      case 5: return HotspotPlace.LOWER_RIGHT_CORNER;
      case 6: return HotspotPlace.BOTTOM_CENTER;
      case 7: return HotspotPlace.LOWER_LEFT_CORNER;
      case 8: return HotspotPlace.LEFT_CENTER;
      }
    return HotspotPlace.BOTTOM_CENTER;
    }
    
  private int[] loadResourceIds ( int resourceId )
    {
    TypedArray array = resources.obtainTypedArray( resourceId );
    int[] resIds = new int[ array.length() ];
    for ( int i = 0; i < resIds.length; i++ )
      {
      // Entries that are not resource references give 0. The TypedArray is recycled after reading,
      // as the framework requires.
      resIds[ i ] = array.getResourceId( i, 0 );
      }
    array.recycle();
    return resIds;
    }
  
  /**
   * Returns 0 for an unknown id, the same value as a match at the first position.
   */
  public int indexOfId ( int id )
    {
    for ( int i = 0; i < iconIds.length; i++ )
      {
      if ( iconIds[i] == id ) return i;
      }
    return 0;
    }
  
  public MarkerSymbol getDefaultSymbol ()
    {
    return defaultSymbol;
    }
    
  /**
   * Any exception while building the bitmap or the symbol yields null instead of propagating.
   */
  public MarkerSymbol createSymbol( int drawableId, HotspotPlace hotspot  )
    {
    MarkerSymbol symbol = null;
    try
      {
      org.oscim.backend.canvas.a bitmap = AndroidGraphics.drawableToBitmap( resources, drawableId );
      symbol = new MarkerSymbol( bitmap, hotspot );
      }
    catch ( Exception e )
      {
      }
    return symbol;
    }
    
  public MarkerSymbol getSymbol ( int iconId )
    {
    MarkerSymbol symbol = null;
    int i = 0;
    while ( i < iconIds.length )
      {
      if ( iconId == iconIds[i] )
        {
        // A new symbol is created on each call. An unknown id or a failed build returns
        // defaultSymbol.
        symbol = createSymbol( drawableIds[i], toHotspotPlace( hotspots[i] ) );
        break;
        }
      i++;
      }
    return ( symbol != null ) ? symbol : defaultSymbol;
    }
    
  /**
   * Returns 0 when the id is not in the catalog.
   */
  public int getDrawableId ( int iconId )
    {
    int drawableId = 0;
    for ( int i = 0; i < iconIds.length; i++ )
      {
      if ( iconId == iconIds[i] )
        {
        drawableId = drawableIds[i];
        break;
        }
      }
    return drawableId;
    }
  }
