/*
 * Loads waypoints from the wpoints table of the main database into a list. It can filter by
 * visibility, favorite flag and project, and can order the rows newest first. The shared
 * constructor assembles the where clause, reads each row into a Waypoint and closes the database.
 * loadChecked instead reads from a database the caller already has open. sortByDistance orders the
 * list by each waypoint's cached distance.
 */
package sollerix.lib.tracking;

import sollerix.lib.database.DatabaseManager;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class WaypointList extends ArrayList<Waypoint>
{
  public WaypointList ()
    {
    this ( false, false, 0, false );
    }
    
  public WaypointList ( long projectId )
    {
    this ( false, false, projectId, true );
    }
    
  public WaypointList ( boolean visibleOnly )
    {
    this ( visibleOnly, false, 0, false );
    }
    
  private WaypointList ( boolean visibleOnly, boolean priority, long projectId, boolean byTime )
    {
    SQLiteDatabase db = DatabaseManager.getMainWritable();

    String query = "select * from wpoints";
    // started records whether a where clause exists yet, so each later condition is joined with
    // "and" instead of a second "where". With visibleOnly, priority and project 7, the query
    // becomes "select * from wpoints where visible = 1 and favorite = 1 and project_id = 7".
    boolean started = false;
    if ( visibleOnly )
      {
      query += " where visible = 1";
      started = true;
      }
    if ( priority )
      {
      query += (started) ? " and " : " where ";
      query += "favorite = 1";
      started = true;
      }
    // Only a positive projectId filters; 0 loads the waypoints of every project.
    if ( projectId > 0 )
      {
      query += (started) ? " and " : " where ";
      query += "project_id = " + projectId;
      }
      
    // Time ordering is applied only when byTime is set, as it is for the project constructor and
    // loadFavorites. Otherwise the row order is left to SQLite.
    Cursor cursor = db.rawQuery( (byTime)  ? query + " order by time desc" : query, null );
    while ( cursor.moveToNext() )
      {
      super.add( new Waypoint(cursor) );
      }
    cursor.close();
    db.close();
    }
    
  public static WaypointList loadFavorites ()
    {
    return new WaypointList ( false, true, 0, true );
    }

  /**
   * Leaves the list empty without touching the database. Inside this class, an int literal such as
   * 0 selects this constructor over the long overload.
   */
  private WaypointList ( int dummy )
    {
    }

  /**
   * Reads all checked waypoints from db, regardless of project or visibility, and leaves db open.
   * A null db yields an empty list.
   */
  public static WaypointList loadChecked ( SQLiteDatabase db )
    {
    WaypointList wpoints = new WaypointList( 0 );
    if ( db != null )
      {
      Cursor cursor = db.rawQuery( "select * from wpoints where checked = 1", null );
      while ( cursor.moveToNext() )
        {
        wpoints.add( new Waypoint(cursor) );
        }
      cursor.close();
      }
    return wpoints;
    }
    
  public static WaypointList loadAll ()
    {
    return new WaypointList( 0 );
    }
  
  /**
   * Distances must first be refreshed with updateBearingDistance, since waypoints without one keep
   * a distance of 0.
   */
  public void sortByDistance ()
    {
    Collections.sort( this, new WaypointComparator() );
    }

  /**
   * Sorts by ascending distance. When both distances are 0, the pair is ordered by name, ignoring
   * case.
   */
  private static class WaypointComparator implements Comparator 
    {
    /**
     * Two zero distances compare by name, and getName never returns null. A zero distance sorts
     * before any nonzero one, so 0 comes before 12.5.
     */
    public int compareWaypoints ( Waypoint wp1, Waypoint wp2 )
      {
      if ( (wp1.getDistance() == 0) && (wp2.getDistance() == 0) )
        {
        return wp1.getName().compareToIgnoreCase( wp2.getName() );
        }
        
      if ( wp1.getDistance() < wp2.getDistance() ) return -1;
      if ( wp1.getDistance() > wp2.getDistance() ) return 1;
      return 0;
      }
    
    public int compare ( Object o1, Object o2 )
      {
      return compareWaypoints( (Waypoint)o1, (Waypoint)o2 );
      }
    }
  }
