/*
 * Latitude/longitude box built on its base class's min and max latitude and longitude. The static
 * unionWith methods grow a box, or create one from null, to cover adventures, routes, tracks and
 * single points, returning a new instance each time so callers fold them as r = unionWithX(r,
 * item). fromString and fromJson rebuild a box from "minLat,minLon,maxLat,maxLon" text or
 * miny/minx/maxy/maxx keys, treating a zero coordinate as missing. Instance methods derive padded
 * or enlarged copies and test containment.
 */
package sollerix.lib.download;

import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventurePoint;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.routing.Route;
import sollerix.lib.signs.Sign;
import sollerix.lib.signs.Work;
import sollerix.lib.signs.work.WorkItem;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.Waypoint;

import org.json.JSONObject;

public class GeoBounds extends org.oscim.core.a
{
	private final double minScale = 1.0;
	private final double maxScale = 1.5;
	
	/**
	 * Argument order is y before x: min latitude, min longitude, max latitude, max longitude.
	 */
	public GeoBounds( double p_min_y, double p_min_x, double p_max_y, double p_max_x )
	{
		super( p_min_y, p_min_x, p_max_y, p_max_x );
	}
	
	public GeoBounds( org.oscim.core.a p_bounds )
	{
		this( p_bounds.getMinLatitude(), 
			  p_bounds.getMinLongitude(),
			  p_bounds.getMaxLatitude(), 
			  p_bounds.getMaxLongitude() );
	}
	
	/**
	 * Returns 0.0 for a missing key or a non-numeric value, which callers treat as absent.
	 */
	private static double readDouble( JSONObject p_data, String p_name ) 
	{
		double r_value = 0.0;
		
		try {
			r_value = p_data.getDouble( p_name );
		}
		catch( Exception e ) {
			r_value = 0.0;
		}
		
		return r_value;
	}
	
	/**
	 * An adventure with no points leaves p_bounds unchanged, possibly null.
	 */
	public static GeoBounds unionWithAdventure( GeoBounds p_bounds, Adventure p_adventure )
	{
		GeoBounds r_bounds = p_bounds;
		
		if ( p_adventure != null  &&  p_adventure.getPoints().size() != 0 ) {
			GeoBounds bounds = new GeoBounds( p_adventure.getBounds() );
			
			if ( bounds != null ) {
				if ( r_bounds == null )
					r_bounds = new GeoBounds( bounds.getMinLatitude(), 
											  bounds.getMinLongitude(),
											  bounds.getMaxLatitude(), 
											  bounds.getMaxLongitude() );
				else {
					// Takes the smaller minimum and the larger maximum per axis; e.g. latitudes
					// 10..20 joined with 15..25 give 10..25.
					double min_lat = r_bounds.getMinLatitude() < bounds.getMinLatitude() ? r_bounds.getMinLatitude() : bounds.getMinLatitude();
					double min_lon = r_bounds.getMinLongitude() < bounds.getMinLongitude() ? r_bounds.getMinLongitude() : bounds.getMinLongitude();				
					double max_lat = bounds.getMaxLatitude() > r_bounds.getMaxLatitude() ? bounds.getMaxLatitude() : r_bounds.getMaxLatitude();
					double max_lon = bounds.getMaxLongitude() > r_bounds.getMaxLongitude() ? bounds.getMaxLongitude() : r_bounds.getMaxLongitude();
					
					r_bounds = new GeoBounds( min_lat, min_lon, max_lat, max_lon );
				}
			}
		}
		
		return r_bounds;		
	}
	
	/**
	 * A single point has no size, so from a null box it gets a box of 0.001 degrees on each side
	 * of it; later points only stretch the existing box, without that margin.
	 */
	public static GeoBounds unionWithPoi( GeoBounds p_bounds, Poi p_poi )
	{
		GeoBounds r_bounds = p_bounds;
		
		if ( p_poi != null ) {
			GeoBounds bounds = r_bounds; 
			
			if ( bounds == null )
				r_bounds = new GeoBounds( p_poi.getLatitude() - 0.001, p_poi.getLongitude() - 0.001, p_poi.getLatitude() + 0.001, p_poi.getLongitude() + 0.001 );
			else {
				double min_lat = bounds.getMinLatitude() < p_poi.getLatitude() ? bounds.getMinLatitude() : p_poi.getLatitude();
				double min_lon = bounds.getMinLongitude() < p_poi.getLongitude() ? bounds.getMinLongitude() : p_poi.getLongitude();				
				double max_lat = p_poi.getLatitude() > bounds.getMaxLatitude() ? p_poi.getLatitude() : bounds.getMaxLatitude();
				double max_lon = p_poi.getLongitude() > bounds.getMaxLongitude() ? p_poi.getLongitude() : bounds.getMaxLongitude();
				
				r_bounds = new GeoBounds( min_lat, min_lon, max_lat, max_lon );
			}
		}
		
		return r_bounds;		
	}
	
	/**
	 * Same rule as unionWithPoi, for an adventure point.
	 */
	public static GeoBounds unionWithCoordinate( GeoBounds p_bounds, AdventurePoint p_coordinate )
	{
		GeoBounds r_bounds = p_bounds;
		
		if ( p_coordinate != null ) {
			GeoBounds bounds = r_bounds; 
			
			if ( bounds == null )
				r_bounds = new GeoBounds( p_coordinate.getLatitude() - 0.001, p_coordinate.getLongitude() - 0.001, p_coordinate.getLatitude() + 0.001, p_coordinate.getLongitude() + 0.001 );
			else {
				double min_lat = bounds.getMinLatitude() < p_coordinate.getLatitude() ? bounds.getMinLatitude() : p_coordinate.getLatitude();
				double min_lon = bounds.getMinLongitude() < p_coordinate.getLongitude() ? bounds.getMinLongitude() : p_coordinate.getLongitude();				
				double max_lat = p_coordinate.getLatitude() > bounds.getMaxLatitude() ? p_coordinate.getLatitude() : bounds.getMaxLatitude();
				double max_lon = p_coordinate.getLongitude() > bounds.getMaxLongitude() ? p_coordinate.getLongitude() : bounds.getMaxLongitude();
				
				r_bounds = new GeoBounds( min_lat, min_lon, max_lat, max_lon );
			}
		}
		
		return r_bounds;		
	}
	
	/**
	 * Uses the route's own bounds; a null route, or one whose getBounds returns null, returns
	 * p_bounds as given.
	 */
	public static GeoBounds unionWithRoute( GeoBounds p_bounds, Route p_route )
	{
		GeoBounds r_bounds = p_bounds;
		
		if ( p_route != null ) {
			GeoBounds bounds = p_route.getBounds(); 
			
			if ( bounds != null ) {
				if ( r_bounds == null )
					r_bounds = new GeoBounds( bounds.getMinLatitude(), 
											  bounds.getMinLongitude(),
											  bounds.getMaxLatitude(), 
											  bounds.getMaxLongitude() );
				else {
					double min_lat = r_bounds.getMinLatitude() < bounds.getMinLatitude() ? r_bounds.getMinLatitude() : bounds.getMinLatitude();
					double min_lon = r_bounds.getMinLongitude() < bounds.getMinLongitude() ? r_bounds.getMinLongitude() : bounds.getMinLongitude();				
					double max_lat = bounds.getMaxLatitude() > r_bounds.getMaxLatitude() ? bounds.getMaxLatitude() : r_bounds.getMaxLatitude();
					double max_lon = bounds.getMaxLongitude() > r_bounds.getMaxLongitude() ? bounds.getMaxLongitude() : r_bounds.getMaxLongitude();
					
					r_bounds = new GeoBounds( min_lat, min_lon, max_lat, max_lon );
				}
			}
		}
		
		return r_bounds;		
	}
	
	/**
	 * Folds tracks, then waypoints, then sign points, then work item points; each step is fed the
	 * previous result, and the box stays null only if nothing contributes.
	 */
	public static GeoBounds unionWithMapContent( GeoBounds p_bounds, Work p_content )
	{
		GeoBounds r_bounds = p_bounds;
		
		if ( p_content != null ) {
			for( Track track : p_content.getTracks() ) 
				r_bounds = GeoBounds.unionWithTrack( r_bounds, track );
			
			for( Waypoint waypoint : p_content.getWayPoints() )
				r_bounds = GeoBounds.unionWithWaypoint( r_bounds, waypoint );
			
			for( Sign sign : p_content.getSigns() )
				r_bounds = GeoBounds.unionWithTrackPoint( r_bounds, sign.getPoint() );
			
			for( WorkItem workItem : p_content.getWorkItems() )
				r_bounds = GeoBounds.unionWithTrackPoint( r_bounds, workItem.getPoint() );
		}
		
		return r_bounds;
	}

	
	/**
	 * Tracks with no points are skipped, so an empty track never turns a null box into one.
	 */
	public static GeoBounds unionWithTrack( GeoBounds p_bounds, Track p_track )
	{
		GeoBounds r_bounds = p_bounds;
		
		if ( p_track != null  &&  p_track.getPointsCount() != 0 ) {
			GeoBounds bounds = p_track.getBounds();
			
			if ( bounds != null ) {
				if ( r_bounds == null )
					r_bounds = new GeoBounds( bounds.getMinLatitude(), 
											  bounds.getMinLongitude(),
											  bounds.getMaxLatitude(), 
											  bounds.getMaxLongitude() );
				else {
					double min_lat = r_bounds.getMinLatitude() < bounds.getMinLatitude() ? r_bounds.getMinLatitude() : bounds.getMinLatitude();
					double min_lon = r_bounds.getMinLongitude() < bounds.getMinLongitude() ? r_bounds.getMinLongitude() : bounds.getMinLongitude();				
					double max_lat = bounds.getMaxLatitude() > r_bounds.getMaxLatitude() ? bounds.getMaxLatitude() : r_bounds.getMaxLatitude();
					double max_lon = bounds.getMaxLongitude() > r_bounds.getMaxLongitude() ? bounds.getMaxLongitude() : r_bounds.getMaxLongitude();
					
					r_bounds = new GeoBounds( min_lat, min_lon, max_lat, max_lon );
				}
			}
		}
		
		return r_bounds;
	}
	
	/**
	 * Same rule as unionWithPoi, for a track point.
	 */
	public static GeoBounds unionWithTrackPoint( GeoBounds p_bounds, TrackPoint p_point )
	{
		GeoBounds r_bounds = p_bounds;
		
		if ( p_point != null ) {
			GeoBounds bounds = r_bounds; 
			
			if ( bounds == null )
				r_bounds = new GeoBounds( p_point.getLatitude() - 0.001, p_point.getLongitude() - 0.001, p_point.getLatitude() + 0.001, p_point.getLongitude() + 0.001 );
			else {
				double min_lat = bounds.getMinLatitude() < p_point.getLatitude() ? bounds.getMinLatitude() : p_point.getLatitude();
				double min_lon = bounds.getMinLongitude() < p_point.getLongitude() ? bounds.getMinLongitude() : p_point.getLongitude();				
				double max_lat = p_point.getLatitude() > bounds.getMaxLatitude() ? p_point.getLatitude() : bounds.getMaxLatitude();
				double max_lon = p_point.getLongitude() > bounds.getMaxLongitude() ? p_point.getLongitude() : bounds.getMaxLongitude();
				
				r_bounds = new GeoBounds( min_lat, min_lon, max_lat, max_lon );
			}
		}
		
		return r_bounds;		
	}
	
	/**
	 * Same rule as unionWithPoi, for a waypoint.
	 */
	public static GeoBounds unionWithWaypoint( GeoBounds p_bounds, Waypoint p_point )
	{
		GeoBounds r_bounds = p_bounds;
		
		if ( p_point != null ) {
			GeoBounds bounds = r_bounds; 
			
			if ( bounds == null )
				r_bounds = new GeoBounds( p_point.getLatitude() - 0.001, p_point.getLongitude() - 0.001, p_point.getLatitude() + 0.001, p_point.getLongitude() + 0.001 );
			else {
				double min_lat = bounds.getMinLatitude() < p_point.getLatitude() ? bounds.getMinLatitude() : p_point.getLatitude();
				double min_lon = bounds.getMinLongitude() < p_point.getLongitude() ? bounds.getMinLongitude() : p_point.getLongitude();				
				double max_lat = p_point.getLatitude() > bounds.getMaxLatitude() ? p_point.getLatitude() : bounds.getMaxLatitude();
				double max_lon = p_point.getLongitude() > bounds.getMaxLongitude() ? p_point.getLongitude() : bounds.getMaxLongitude();
				
				r_bounds = new GeoBounds( min_lat, min_lon, max_lat, max_lon );
			}
		}
		
		return r_bounds;		
	}
	
	/**
	 * Returns null for null, blank or short input, and when any of the first four tokens is blank,
	 * unparseable or exactly 0.0; extra tokens are ignored. E.g. " 45.1,7.2,45.3,7.5 " gives a
	 * box, "45.1,0,45.3,7.5" gives null.
	 */
	public static GeoBounds fromString( String p_bounds )
	{
		GeoBounds bound = null;
		
		if ( p_bounds != null ) {
			p_bounds = p_bounds.trim();
			
			if ( p_bounds.length() != 0 ) {
				String[] tokens = p_bounds.split(",");
				
				if ( tokens.length >= 4 ) {
					double min_lat = parseCoordinate( tokens[0] );
					
					// Each coordinate is parsed only after the previous one passed, so the first
					// failure ends parsing.
					if ( min_lat != 0.0 ) {
						double min_lon = parseCoordinate( tokens[1] );
						
						if ( min_lon != 0.0 ) {
							double max_lat = parseCoordinate( tokens[2] );
							
							if ( max_lat != 0.0 ) {
								double max_lon = parseCoordinate( tokens[3] );
								
								if ( max_lon != 0.0 )
									bound = new GeoBounds( min_lat, min_lon, max_lat, max_lon );
							}
						}
					}
				}
			}
		}		
		
		return bound;
	}
	
	
	/**
	 * Same zero-as-missing rule as fromString; a key that is absent or not numeric yields null.
	 */
	public static GeoBounds fromJson( JSONObject p_data )
	{
		GeoBounds r_bounds = null;
		
		double min_lat = readDouble( p_data, "miny" );
		
		if ( min_lat != 0.0 ) {
			double min_lon = readDouble( p_data, "minx" );
			
			if ( min_lon != 0.0 ) {
				double max_lat = readDouble( p_data, "maxy" );
				
				if ( max_lat != 0.0 ) {
					double max_lon = readDouble( p_data, "maxx" );
					
					if ( max_lon != 0.0 )
						r_bounds = new GeoBounds( min_lat, min_lon, max_lat, max_lon );
				}
			}
		}
		
		return r_bounds;
	}
	
	/**
	 * Null, blank or non-numeric text yields 0.0, which the caller reads as absent.
	 */
	private static double parseCoordinate( String p_value )
	{
		double r_value = 0.0;
		
		if ( p_value != null ) {
			p_value = p_value.trim();
			
			if ( p_value.length() != 0 ) {
				try {
					r_value = Double.parseDouble( p_value );
				}
				catch( Exception e ) {
					r_value = 0.0;
				}
			}
		}
		
		return r_value;
	}
	
	/**
	 * Factors below 1 are taken as a growth fraction (0.2 becomes 1.2) and anything above maxScale
	 * is capped at 1.5. E.g. padded(1.1) on latitudes 10..20 gives lat_delta 0.05 * 10 = 0.5 and
	 * latitudes 9.5..20.5.
	 */
	public GeoBounds padded( double p_factor )
	{
		if ( p_factor < 1.0 )	p_factor += 1.0;
		if ( p_factor > this.maxScale )	p_factor = this.maxScale;
			
		// The box grows to p_factor times its size, half of the growth on each side.
		double lat_delta = ( p_factor - 1.0 ) / 2.0 * ( ( super.getMaxLatitude() - super.getMinLatitude() ) );
		double min_lat = super.getMinLatitude() - lat_delta;
		double max_lat = super.getMaxLatitude() + lat_delta;
		double lon_delta = ( p_factor - 1.0 ) / 2.0 * ( ( super.getMaxLongitude() - super.getMinLongitude() ) );
		double min_lon = super.getMinLongitude() - lon_delta;
		double max_lon = super.getMaxLongitude() + lon_delta;
		
		return new GeoBounds( min_lat, min_lon, max_lat, max_lon );
	}
	
	/**
	 * Grows each axis by 10%, 5% on each side.
	 */
	public GeoBounds enlarged()
	{
		return padded( 1.1 );
	}
	
	/**
	 * A zero in any coordinate counts as invalid, as does 999.0 on a minimum or -999.0 on a
	 * maximum.
	 */
	public boolean isValid()
	{
		return getMinLatitude() != 0.0  &&  getMinLatitude() != 999.0  &&
			   getMaxLatitude() != 0.0  &&  getMaxLatitude() != -999.0  &&
			   getMinLongitude() != 0.0  &&  getMinLongitude() != 999.0  &&
			   getMaxLongitude() != 0.0  &&  getMaxLongitude() != -999.0;
	}
	
	/**
	 * Edges are inclusive; a null point is outside.
	 */
	public boolean containsPoint( TrackPoint p_point )
	{
		return p_point != null  &&
			   p_point.getLatitude() <= super.getMaxLatitude() &&
			   p_point.getLatitude() >= super.getMinLatitude() &&
			   p_point.getLongitude() <= super.getMaxLongitude() &&
			   p_point.getLongitude() >= super.getMinLongitude();
	}
	
	/**
	 * Widens each side by p_value times a fixed factor per axis, latitude by 8.983152841195214e-06
	 * and longitude by 1.1442346675429749e-05; e.g. 100 adds about 0.0009 to latitude on each
	 * side. Zero returns this same instance, not a copy, and a negative value shrinks the box.
	 */
	public GeoBounds enlargedByMeters( double p_value )
	{
		GeoBounds r_bounds = this;
		
		if ( p_value != 0.0 ) {
			double lat_delta = 8.983152841195214e-06 * p_value;
			double min_lat = super.getMinLatitude() - lat_delta;
			double max_lat = super.getMaxLatitude() + lat_delta;
			double lon_delta = 1.1442346675429749e-05 * p_value;
			double min_lon = super.getMinLongitude() - lon_delta;
			double max_lon = super.getMaxLongitude() + lon_delta;
			
			r_bounds = new GeoBounds( min_lat, min_lon, max_lat, max_lon );
		}
		
		return r_bounds;
	}
	
	/**
	 * padded caps the factor of 1000 at maxScale, so this is a 1.5 times copy, passed once more
	 * through the copy constructor.
	 */
	public GeoBounds copyPadded()
	{
		GeoBounds r_bounds = new GeoBounds( padded( 1000 ) );
		
		return r_bounds;
	}
	
	/**
	 * Writes the order fromString reads, so the two round-trip for boxes with no zero coordinate.
	 */
	public String toString()
	{
		return Double.toString( this.getMinLatitude() ) + "," +
			   Double.toString( this.getMinLongitude() ) + "," +
			   Double.toString( this.getMaxLatitude() ) + "," +
			   Double.toString( this.getMaxLongitude() );
	}
}
