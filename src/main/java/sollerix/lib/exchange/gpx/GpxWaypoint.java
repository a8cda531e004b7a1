/*
 * Carries a GPX point's fields into TrackPoint. The BigDecimal and BigInteger values of a parsed
 * point become the double and int fields of TrackPoint, and the remaining GPX fields are kept here
 * as they are given.
 */
package sollerix.lib.exchange.gpx;

import sollerix.lib.tracking.TrackPoint;

import java.math.BigDecimal;
import java.math.BigInteger;

import javax.xml.datatype.DatatypeFactory;

/**
 * A wpt, rtept or trkpt. Position, elevation, time and the dilutions of precision go into the
 * TrackPoint it is, the other GPX fields are kept beside.
 */
public class GpxWaypoint extends TrackPoint
{
	protected BigDecimal magvar;
	protected BigDecimal geoidHeight;
	protected BigDecimal ageOfDgpsData;
	protected String dgpsId;
	protected String fix;
	protected String sym;
	protected String source;
	protected String name;
	protected String comment;
	protected String desc;
	protected String extensions;
	protected GpxLink link;

	//---------------

	public void setLat( BigDecimal d )
	{
		// The value is converted to double, so digits beyond double precision are lost.
		setLatitude( d.doubleValue() );
	}

	public void setLon( BigDecimal d )
	{
		setLongitude( d.doubleValue() );
	}

	public void setEle( BigDecimal d )
	{
		setAltitude( d.doubleValue() );
	}

	/**
	 * ISO 8601 text, e.g. "2009-10-17T18:37:26Z". Text that cannot be read leaves the time at 0.
	 */
	public void setTime( String s )
	{
		try
		{
			// White space around the text is trimmed first. The text is then read as an XML Schema
			// dateTime, so a zone suffix such as Z or +02:00 is applied before the milliseconds
			// since the epoch are taken. A failure of DatatypeFactory.newInstance is caught in the
			// same way as unreadable text.
			setTime( DatatypeFactory.newInstance().newXMLGregorianCalendar( s.trim() ).toGregorianCalendar().getTimeInMillis() );
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public void setHdop( BigDecimal d )
	{
		// hdop, vdop, pdop and satellitesUsed are TrackPoint fields, written directly.
		hdop = d.doubleValue();
	}

	public void setVdop( BigDecimal d )
	{
		vdop = d.doubleValue();
	}

	public void setPdop( BigDecimal d )
	{
		pdop = d.doubleValue();
	}

	public void setSat( BigInteger i )
	{
		// intValue keeps only the low 32 bits of a number too large for an int.
		satellitesUsed = i.intValue();
	}

	public void setMagvar( BigDecimal d )
	{
		magvar = d;
	}

	public void setGeoidHeight( BigDecimal d )
	{
		geoidHeight = d;
	}

	public void setAgeOfDgpsData( BigDecimal d )
	{
		ageOfDgpsData = d;
	}

	public void setDgpsId( String s )
	{
		dgpsId = s;
	}

	public void setFix( String s )
	{
		fix = s;
	}

	public void setSym( String s )
	{
		sym = s;
	}

	public void setSource( String s )
	{
		source = s;
	}

	public void setName( String s )
	{
		name = s;
	}

	public void setComment( String s )
	{
		comment = s;
	}

	public void setDesc( String s )
	{
		desc = s;
	}

	public void setExtensions( String s )
	{
		extensions = s;
	}

	//---------------

	public String getName()
	{
		return name;
	}

	public String getComment()
	{
		return comment;
	}

	public String getDescription()
	{
		return desc;
	}

	public GpxLink getLink()
	{
		// The link is created on first access, so a reader can fill in its fields without a
		// setter.
		if (link == null)
			link = new GpxLink();

		return link;
	}
}
// end class
