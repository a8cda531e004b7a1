/*
 * Holds one waypoint (its position, name, comment, symbol, image and flags) and moves it to and
 * from the wpoints table. A waypoint is created either at a position, taking the current date and
 * time as its name and timestamp, or from a cursor row. save inserts a row when no database id is
 * set and updates the row otherwise. updateBearingDistance caches the bearing and distance from a
 * reference point, and the list class sorts by that distance.
 */
package sollerix.lib.tracking;

import sollerix.lib.AppBase;
import sollerix.lib.signs.Work;
import sollerix.lib.utils.DateTime;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class Waypoint
  {
  private long dbId;
  private long projectId;
   
  private String name;
  private String comment = "";
  
  private long time;
  private double latitude;
  private double longitude;
  private int altitude;
  
  private int symbol = 1;
  private String symbolPath = "";
  private String image = "";
  
  private float bearing;
  /**
   * Stays 0 until updateBearingDistance is called with a point.
   */
  private float distance;
  
  private boolean visible = true;
  private boolean checked = true;
  private boolean favorite;
    
  public Waypoint ( double latitude, double longitude )
    {
    this ( latitude, longitude, 0 );
    }
  
  /**
   * The default name is the current date and time formatted for the app context. time holds the
   * same instant in milliseconds.
   */
  public Waypoint ( double latitude, double longitude, int altitide )
    {
    DateTime dt = new DateTime();
    name = dt.format ( AppBase.getAppContext() );
    time = dt.getMillis();
    
    this.latitude = latitude;
    this.longitude = longitude;
    this.altitude = altitide;
    }

  public Waypoint ( TrackPoint p )
    {
    // The int cast truncates the altitude, so 123.9 becomes 123.
    this ( p.getLatitude() , p.getLongitude(), (int)p.getAltitude() );
    }
    
  public Waypoint ( Cursor c )
    {
    readCursor( c );
    }
    
  /**
   * When no row has this id, the object keeps its field defaults with dbId 0, so a later save
   * would insert a new row.
   */
  public Waypoint ( SQLiteDatabase db, long dbId )
    {
    Cursor c = db.rawQuery("select * from wpoints where _id = " + dbId, null);
    try
      {
      if ( c.moveToFirst() )
        {
        readCursor( c );
        }
      }
    finally
      {
      c.close();
      }
    }
    
  /**
   * Column names must match the wpoints schema, since getColumnIndex returns -1 for a missing
   * column. visible and checked are true only for exactly 1, while favorite is true for any
   * nonzero value.
   */
  private void readCursor ( Cursor c )
    {
    this.dbId = c.getLong( c.getColumnIndex("_id"));

    this.name = c.getString( c.getColumnIndex("name"));
    this.comment = c.getString( c.getColumnIndex("comment"));

    this.time = c.getLong( c.getColumnIndex("time"));
    this.latitude = c.getDouble( c.getColumnIndex("lat"));
    this.longitude = c.getDouble( c.getColumnIndex("lon"));
    this.altitude = c.getInt( c.getColumnIndex("alt"));

    this.symbol = c.getInt( c.getColumnIndex("symbol"));
    this.symbolPath = c.getString( c.getColumnIndex("symbol_path"));
    this.image = c.getString( c.getColumnIndex("image"));

    this.visible = (c.getInt( c.getColumnIndex("visible")) == 1 );
    this.checked = (c.getInt( c.getColumnIndex("checked")) == 1 );
    this.favorite = (c.getInt( c.getColumnIndex("favorite")) != 0 );
    this.projectId = c.getLong( c.getColumnIndex("project_id"));
    }
    
  public long getProjectId ()
    {
    return projectId;
    }
    
  /**
   * Writes every field into a ContentValues row, with booleans stored as 1 or 0. Returns the
   * inserted row id on the first save and the existing id afterwards.
   */
  public long save ( SQLiteDatabase db )
    {
    ContentValues values = new ContentValues();

    // A new waypoint is assigned to the current project before its first insert; an existing one
    // keeps its project.
    if ( dbId == 0 )
      {
      this.projectId = Work.currentId();
      }
      
    values.put("name", this.name );
    values.put("comment", this.comment );
    
    values.put("time", this.time );
    values.put("lat", this.latitude );
    values.put("lon", this.longitude );
    values.put("alt", this.altitude );
    
    values.put("symbol", this.symbol );
    values.put("symbol_path", this.symbolPath );
    values.put("image", this.image );
    
    values.put("visible", (this.visible) ? 1 : 0 );
    values.put("checked", (this.checked) ? 1 : 0 );
    values.put("favorite", (this.favorite) ? 1 : 0 );  
    values.put("project_id", this.projectId );
      
    if ( dbId == 0 )
      {
      // insert returns the new row id, or -1 on error. That value is kept, so later saves take the
      // update path.
      dbId = db.insert( "wpoints", null, values );
      }
    else
      {
      db.update( "wpoints", values, "_id=" + dbId, null );
      }
    return dbId;
    }
    
  public void setLatitude ( double value )
    {
    latitude = value;
    }
    
  public void setAltitude ( int value )
    {
    altitude = value;
    }
    
  /**
   * A null point leaves the previous bearing and distance unchanged. The point built here carries
   * no altitude.
   */
  public void updateBearingDistance ( TrackPoint from )
    {
    if ( from != null )
      {
      TrackPoint here = new TrackPoint( latitude, longitude );    
      this.bearing = from.bearingTo( here );
      this.distance = from.distanceTo( here );
      }
    }
    
  public void setName ( String value )
    {
    name = value;
    }
  
  public void setFavorite ( boolean value )
    {
    favorite = value;
    }
    
  public long getDbId () { return dbId; }
  public void setLongitude ( double value ) { longitude = value;  }
  public void setSymbol ( int value ) { symbol = value; }
  public void setComment ( String value ) { comment = value; }
  public void setChecked ( boolean value ) { checked = value; }
  
  /**
   * A null name, for example from a null column, is replaced by an empty string and stored, so
   * callers always get a non-null value.
   */
  public String getName () 
    { 
    if ( name == null ) name = "";
    return name; 
    }
    
  public void setImage ( String value ) { image = value; }
  public void setVisible ( boolean value ) { visible = value; }
  public boolean isFavorite () { return favorite; }
  
  public String getComment () 
    { 
    if ( comment == null ) comment = "";
    return comment; 
    }
    
  public double getLatitude () { return latitude; }  
  public double getLongitude () { return longitude; }
  public int getAltitude () { return altitude; }
  public int getSymbol () { return symbol; }
  public String getImage () 
    { 
    if ( image == null ) image = "";
    return image; 
    }
    
  public long getTime () { return time; }
  public boolean isChecked () { return checked; }
  public void toggleChecked () { checked = ! checked; }
  public boolean isVisible () { return visible; }
  public void toggleVisible () { visible = ! visible; }
    
  public org.oscim.core.c toLatLong () 
    {
    return new org.oscim.core.c ( latitude, longitude );
    }
  
  /**
   * Unlike the point used for bearing and distance, this one carries the altitude.
   */
  public TrackPoint toTrackPoint ()
    {
    return new TrackPoint ( latitude, longitude, altitude );
    }
  
  public float getDistance () { return distance; }
  }
