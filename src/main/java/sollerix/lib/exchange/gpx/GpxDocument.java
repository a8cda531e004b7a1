/*
 * Holds a parsed GPX file: header strings, metadata, and lists of waypoints, tracks and routes.
 * The get methods create an empty list or metadata on first call, so callers can append to them.
 * The peek methods return the raw field, which stays null until a get call creates it;
 * GpxFormat.read uses this to skip absent sections.
 */
package sollerix.lib.exchange.gpx;

import sollerix.lib.exchange.ExchangeDocument;

import java.util.ArrayList;
import java.util.List;

public class GpxDocument implements ExchangeDocument
{
	protected String version;
	protected String creator;

	protected GpxMetadata metadata;
	protected List<GpxWaypoint> waypoints;
	protected List<GpxTrack> tracks;
	protected List<GpxRoute> routes;

	protected String source;
	protected String extensions;

	//---------------

	public GpxMetadata getMetadata()
	{
		if (metadata == null)
			metadata = new GpxMetadata();

		return metadata;
	}

	//---------------

	public void setCreator( String s )
	{
		creator = s;
	}

	//---------------

	public List<GpxWaypoint> getWaypoints()
	{
		if (waypoints == null)
			waypoints = new ArrayList<GpxWaypoint>();

		return waypoints;
	}

	public void setVersion( String s )
	{
		version = s;
	}

	public GpxWaypoint lastWaypoint()
	{
		// Needs a list created and filled first. A null list throws NullPointerException and an
		// empty one throws IndexOutOfBoundsException; lastRoute and lastTrack behave the same way.
		return waypoints.get( waypoints.size() - 1 );
	}

	public void setSource( String s )
	{
		source = s;
	}

	public void setExtensions( String s )
	{
		extensions = s;
	}

	public List<GpxRoute> getRoutes()
	{
		if (routes == null)
			routes = new ArrayList<GpxRoute>();

		return routes;
	}

	public GpxRoute lastRoute()
	{
		return routes.get( routes.size() - 1 );
	}

	public List<GpxTrack> getTracks()
	{
		if (tracks == null)
			tracks = new ArrayList<GpxTrack>();

		return tracks;
	}

	public GpxTrack lastTrack()
	{
		return tracks.get( tracks.size() - 1 );
	}

	//------------------------------------------------------------------------------

	public List<GpxWaypoint> peekWaypoints()
	{
		return waypoints;
	}

	public List<GpxTrack> peekTracks()
	{
		return tracks;
	}
}
// end class
