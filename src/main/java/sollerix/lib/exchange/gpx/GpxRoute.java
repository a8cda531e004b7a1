/*
 * Holds one GPX route: its text fields, a link created on first request, and an ordered list of
 * route points that starts empty. getPoints returns the live list, so callers append to it
 * directly, and lastPoint gives the newest point so its fields can be set.
 */
package sollerix.lib.exchange.gpx;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

public class GpxRoute
{
	protected String name;
	protected String desc;
	protected String comment;
	protected String source;
	protected BigInteger number;
	protected String extensions;
	protected GpxLink link;
	protected List<GpxWaypoint> points = new ArrayList<GpxWaypoint>();

	public String getName()
	{
		return name;
	}

	public void setName( String s )
	{
		name = s;
	}

	public void setDesc( String s )
	{
		desc = s;
	}

	public void setComment( String s )
	{
		comment = s;
	}

	public void setSource( String s )
	{
		source = s;
	}

	public void setNumber( BigInteger i )
	{
		number = i;
	}

	public void setExtensions( String s )
	{
		extensions = s;
	}

	public GpxLink getLink()
	{
		if (link == null)
			link = new GpxLink();

		return link;
	}

	public List<GpxWaypoint> getPoints()
	{
		return points;
	}

	/**
	 * Needs a point added first, like GpxDocument.lastWaypoint.
	 */
	public GpxWaypoint lastPoint()
	{
		// On an empty list this throws IndexOutOfBoundsException.
		return points.get( points.size() - 1 );
	}
}
// end class
