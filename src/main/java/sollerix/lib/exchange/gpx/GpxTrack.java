/*
 * Holds one GPX track: its descriptive fields, a link created on demand, and its segments in file
 * order. A reader appends segments to the list from getSegments and uses lastSegment to reach the
 * newest one.
 */
package sollerix.lib.exchange.gpx;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

public class GpxTrack
{
	protected String name;
	protected String desc;
	protected String comment;
	protected String source;
	protected BigInteger number;
	/**
	 * Garmin color name from the gpxx:DisplayColor extension.
	 */
	protected String displayColor;
	protected GpxLink link;
	protected List<GpxTrackSegment> segments = new ArrayList<GpxTrackSegment>();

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

	public void setDisplayColor( String s )
	{
		displayColor = s;
	}

	public String getColor()
	{
		return displayColor;
	}

	public GpxLink getLink()
	{
		// The link is created on first access, so a reader can fill in its fields at once; after
		// that it is never null.
		if (link == null)
			link = new GpxLink();

		return link;
	}

	public List<GpxTrackSegment> getSegments()
	{
		return segments;
	}

	/**
	 * Needs a segment added first, like GpxDocument.lastTrack.
	 */
	public GpxTrackSegment lastSegment()
	{
		// For example, a size of 3 gives index 2; an empty list throws IndexOutOfBoundsException.
		return segments.get( segments.size() - 1 );
	}
}
// end class
