/*
 * Holds one track segment: its points in file order, handed out as the list itself, and its
 * extensions text; lastPoint gives the newest point.
 */
package sollerix.lib.exchange.gpx;

import java.util.ArrayList;
import java.util.List;

public class GpxTrackSegment
{
	protected List<GpxWaypoint> points = new ArrayList<GpxWaypoint>();
	protected String extensions;

	public List<GpxWaypoint> getPoints()
	{
		return points;
	}

	/**
	 * Needs a point added first, like GpxDocument.lastWaypoint.
	 */
	public GpxWaypoint lastPoint()
	{
		return points.get( points.size() - 1 );
	}

	public void setExtensions( String s )
	{
		extensions = s;
	}
}
// end class
