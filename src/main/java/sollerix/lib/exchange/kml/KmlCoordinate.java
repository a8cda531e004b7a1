package sollerix.lib.exchange.kml;

/**
 * One "lon,lat[,alt]" tuple of a coordinates element. A missing altitude reads as 0, the KML
 * default.
 */
public class KmlCoordinate
{
	private double latitude;
	private double longitude;
	private double altitude;

	/**
	 * Null when the tuple has fewer than two numbers.
	 */
	public static KmlCoordinate parse( String tuple )
	{
		String[] parts = tuple.split( "," );
		if (parts.length < 2)
			return null;

		KmlCoordinate coordinate = new KmlCoordinate();
		try
		{
			coordinate.longitude = Double.parseDouble( parts[0].trim() );
			coordinate.latitude = Double.parseDouble( parts[1].trim() );
			if (parts.length > 2)
				coordinate.altitude = Double.parseDouble( parts[2].trim() );
		}
		catch (NumberFormatException ex)
		{
			return null;
		}
		return coordinate;
	}

	public double getLatitude()
	{
		return latitude;
	}

	public double getLongitude()
	{
		return longitude;
	}

	public Double getAltitude()
	{
		return altitude;
	}
}
// end class
