/*
 * Models the GPX metadata element as nested holder classes that a parser fills through setters.
 * Nested elements are reached through getters that create them empty, so a parser can write into
 * the author's email or the bounds without checking for null, and any element never touched stays
 * null.
 */
package sollerix.lib.exchange.gpx;

import java.math.BigDecimal;

/**
 * The metadata element; author, copyright and bounds are created on first access.
 */
public class GpxMetadata
{
	/**
	 * An email address kept as its id and domain parts, both as plain strings.
	 */
	public static class Email
	{
		protected String id;
		protected String domain;

		public void setId( String s )
		{
			id = s;
		}

		public void setDomain( String s )
		{
			domain = s;
		}
	}

	public static class Person
	{
		protected String name;
		protected Email email;
		protected GpxLink link;

		public void setName( String s )
		{
			name = s;
		}

		public Email getEmail()
		{
			if (email == null)
				email = new Email();

			return email;
		}

		public GpxLink getLink()
		{
			if (link == null)
				link = new GpxLink();

			return link;
		}
	}

	public static class Copyright
	{
		protected String author;
		/**
		 * The year is kept as given text and is not parsed.
		 */
		protected String year;
		protected String license;

		public void setAuthor( String s )
		{
			author = s;
		}

		public void setYear( String s )
		{
			year = s;
		}

		public void setLicense( String s )
		{
			license = s;
		}
	}

	public static class Bounds
	{
		/**
		 * Kept as BigDecimal, so coordinates keep their exact decimal digits instead of being
		 * rounded to a double.
		 */
		protected BigDecimal minLat;
		protected BigDecimal maxLat;
		protected BigDecimal minLon;
		protected BigDecimal maxLon;

		public void setMinLat( BigDecimal d )
		{
			minLat = d;
		}

		public void setMaxLat( BigDecimal d )
		{
			maxLat = d;
		}

		public void setMinLon( BigDecimal d )
		{
			minLon = d;
		}

		public void setMaxLon( BigDecimal d )
		{
			maxLon = d;
		}
	}

	protected String name;
	protected String desc;
	/**
	 * The time is kept as the text it was given and is not parsed into a date.
	 */
	protected String time;
	protected String keywords;
	/**
	 * Extensions are held as a single string.
	 */
	protected String extensions;
	protected GpxLink link;
	protected Person author;
	protected Copyright copyright;
	protected Bounds bounds;

	public void setName( String s )
	{
		name = s;
	}

	public void setDesc( String s )
	{
		desc = s;
	}

	public void setTime( String s )
	{
		time = s;
	}

	public void setKeywords( String s )
	{
		keywords = s;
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

	public Person getAuthor()
	{
		if (author == null)
			author = new Person();

		return author;
	}

	public Copyright getCopyright()
	{
		if (copyright == null)
			copyright = new Copyright();

		return copyright;
	}

	public Bounds getBounds()
	{
		if (bounds == null)
			bounds = new Bounds();

		return bounds;
	}
}
// end class
