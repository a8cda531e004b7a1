package sollerix.lib.exchange.kml;

/**
 * A Placemark with its name, description and its first Point and LineString (also from inside a
 * MultiGeometry).
 */
public class KmlPlacemark
{
	/**
	 * The Point geometry; its coordinate is null when the placemark has none.
	 */
	public static class Point
	{
		private KmlCoordinate coordinate;

		public KmlCoordinate getCoordinate()
		{
			return coordinate;
		}
	}

	private String name;
	private String description;
	private Point point = new Point();
	private KmlLineString lineString;

	public String getName()
	{
		return name;
	}

	public String getDescription()
	{
		return description;
	}

	/**
	 * Never null.
	 */
	public Point getPoint()
	{
		return point;
	}

	/**
	 * Null when the placemark has no line.
	 */
	public KmlLineString getLineString()
	{
		return lineString;
	}

	void setName( String s )
	{
		name = s;
	}

	void setDescription( String s )
	{
		description = s;
	}

	void setCoordinate( KmlCoordinate c )
	{
		point.coordinate = c;
	}

	void setLineString( KmlLineString line )
	{
		lineString = line;
	}
}
// end class
