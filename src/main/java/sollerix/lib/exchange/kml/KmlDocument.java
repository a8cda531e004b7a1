package sollerix.lib.exchange.kml;

import sollerix.lib.exchange.ExchangeDocument;

import java.util.ArrayList;
import java.util.List;

/**
 * The placemarks of a KML file, from any depth of Document and Folder, in document order.
 */
public class KmlDocument implements ExchangeDocument
{
	private List<KmlPlacemark> placemarks = new ArrayList<KmlPlacemark>();

	public List<KmlPlacemark> getPlacemarks()
	{
		return placemarks;
	}
}
// end class
