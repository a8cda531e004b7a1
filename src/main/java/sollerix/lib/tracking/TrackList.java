/*
 * Loads tracks from the tracks table of the main database into a list, filtered by closed,
 * visible, favorite or project and ordered newest first. The shared constructor builds the SQL,
 * reads each row into a Track, loads its points over the same connection and then closes the
 * database. loadChecked instead reads from a database the caller already has open and does not
 * load points. totalDistance and containsTrack work on the loaded items.
 */
package sollerix.lib.tracking;

import sollerix.lib.database.DatabaseManager;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class TrackList extends ArrayList<Track>
{
  public TrackList ()
    {
    this ( false, false, 0 );
    }
    
  public TrackList ( long projectId )
    {
    this ( false, false, projectId );
    }
  
  public TrackList ( boolean visibleOnly )
    {
    this ( visibleOnly, false, 0 );
    }
    
  private TrackList ( boolean visibleOnly, boolean priority, long projectId )
    {
    SQLiteDatabase db = DatabaseManager.getMainWritable();

    String query;
    // A nonzero projectId selects all of that project's tracks and ignores visibleOnly, priority
    // and the closed filter. With projectId 0, visibleOnly true and priority false, the query is
    // "select * from tracks where visible = 1 AND closed = 1 order by time desc".
    if ( projectId == 0 )
      {
      query = "select * from tracks";
      if ( visibleOnly )
        {
        query += " where visible = 1 AND closed = 1";
        }
      else
        {
        query += " where closed = 1";
        }
      if ( priority )
        {
        query += " and favorite = 1";
        }
      }
    else
      {
      query = "select * from tracks where project_id = " + projectId;
      }
      
    query += " order by time desc";
    Cursor cursor = db.rawQuery( query, null );
    
    while ( cursor.moveToNext() )
      {
      Track track = new Track ( cursor );
      // Points must be read before db is closed at the end of the constructor.
      track.loadPoints( db );
      super.add( track );
      }
    cursor.close();
    db.close();
    }

  /**
   * Leaves the list empty without touching the database. Inside this class, an int literal such as
   * 0 selects this constructor over the long overload.
   */
  private TrackList ( int dummy )
    {
    }

  /**
   * Reads checked, closed tracks from db without loading their points and leaves db open for the
   * caller. A null db yields an empty list.
   */
  public static TrackList loadChecked ( SQLiteDatabase db )
    {
    TrackList tracks = new TrackList( 0 );
    if ( db != null )
      {
      Cursor cursor = db.rawQuery( "select * from tracks where checked = 1 AND closed = 1", null );
      while ( cursor.moveToNext() )
        {
        tracks.add( new Track(cursor) );
        }
      cursor.close();
      }
    return tracks;
    }
    
  public static TrackList loadFavorites ()
    {
    return new TrackList ( false, true, 0 );
    }
    
  public static TrackList loadAll ()
    {
    return new TrackList ( 0 );
    }
    
  /**
   * Sums each track's distance as a float; an empty list gives 0.
   */
  public float totalDistance ()
    {
    float total = 0;
    for ( Track track: this ) 
      {
      total += track.getDistance();
      }
    return total;
    }
    
  /**
   * Scans linearly for a track with this database id.
   */
  public boolean containsTrack ( long dbId )
    {
    for ( Track track: this ) 
      {
      if ( track.getId() == dbId ) return true;
      }
    return false;
    }
  }
