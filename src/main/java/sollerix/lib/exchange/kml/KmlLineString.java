/*
 * Holds the coordinates of one LineString, or of one Point, in text order.
 */
package sollerix.lib.exchange.kml;

import java.util.ArrayList;
import java.util.List;

public class KmlLineString
{
	private List<KmlCoordinate> coordinates = new ArrayList<KmlCoordinate>();

	public List<KmlCoordinate> getCoordinates()
	{
		return coordinates;
	}
}
// end class
