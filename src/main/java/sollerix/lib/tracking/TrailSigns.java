/*
 * Keeps a static catalog of trail sign images stored under the assets folder trailsigns and loads
 * single sign drawables on demand. loadSigns must run first: it fills the list that getSigns
 * returns, which is null until then, and it loads the default sign. getSignDrawable maps a sign
 * code to an asset file name. It falls back to the default sign when that file cannot be opened or
 * decoded.
 */
package sollerix.lib.tracking;

import sollerix.lib.AppBase;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class TrailSigns
{
  private static Drawable defaultSign;
  private static ArrayList<TrailSign> signs;
  
  /**
   * Orders longer names first and sorts names of equal length alphabetically, so "red_bar" comes
   * before "red".
   */
  private static class SignComparator implements Comparator 
    {
    public int compareSigns ( TrailSign s1, TrailSign s2 )
      {
      String name1 = s1.getName();
      String name2 = s2.getName();
      int l1 = name1.length();
      int l2 = name2.length();
      
      if ( l1 > l2 ) return -1;
      if ( l1 < l2 ) return 1;
      
      return name1.compareTo( name2 );
      }
    
    public int compare ( Object o1, Object o2 )
      {
      return compareSigns( (TrailSign)o1, (TrailSign)o2 );
      }
    }
  
  public static Drawable getSignDrawable ( String code )
    {
    return loadSignDrawable( code, true );
    }

  private static Drawable loadSignDrawable ( String code, boolean allowDefault )
    {
    Drawable d = null;
    
    // A null code goes straight to the default without touching the assets.
    if ( code == null )
      {
      d = defaultSign;
      }
    else
      {
      // Normalizes the code to an asset name. For example, " Red_Dots " becomes "red_simadia" and
      // is opened as trailsigns/simansi_red_simadia.png.
      String zipName = code.trim().toLowerCase( Locale.ENGLISH ).replace("_dots", "_simadia" );    
      AssetManager am = AppBase.getAppContext().getResources().getAssets();
      InputStream is = null;
      try
        {
        is = am.open( "trailsigns/simansi_" + zipName + ".png" );
        d = Drawable.createFromStream ( is, null );
        }
      catch ( Exception e )
        {
        } 
      finally
        {
        if ( is != null )
          {
          try
            {
            is.close();
            }
          catch ( IOException e )
            {
            }
          }
        }
      // Any failure to open or decode leaves d null. Only then is the default substituted, and not
      // at all when allowDefault is false.
      if ( (d == null) && allowDefault )
        {
        d = defaultSign;
        }
      }
    return d;
    }
    
  public static ArrayList<TrailSign> getSigns ()
    {
    return signs;
    }
    
  public static void loadSigns ( Context ctx )
    {
    signs = new ArrayList<TrailSign>();
    try
      {
      AssetManager am = ctx.getResources().getAssets();
      String[] imageList = am.list( "trailsigns" );
      for ( String image: imageList )
        {
        // A sign's name is the file name with its last extension and the simansi_ prefix removed,
        // so "simansi_red.png" becomes "red". Other files are skipped.
        if ( image.startsWith( "simansi_" ) )
          {
          int i = image.lastIndexOf( "." );
          String ext = ( i > 0 ) ? image.substring( 0, i ) : image;
          signs.add( new TrailSign ( ext.substring( "simansi_".length() ), image ) );
          }
        }  
      }
    catch ( IOException e ) 
      {
      }
    // The default is loaded with allowDefault false, so defaultSign stays null when the no_mark
    // asset is missing. A failed asset listing still leaves an empty list rather than null.
    defaultSign = loadSignDrawable( "no_mark", false );
    Collections.sort ( signs, new SignComparator() );
    }
  }
