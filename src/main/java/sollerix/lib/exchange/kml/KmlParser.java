/*
 * Walks the DOM from the root element. collectPlacemarks descends through every element that is
 * not a Placemark, so Placemarks at any depth are gathered in document order, but it does not
 * search inside a Placemark for further Placemarks. parsePlacemark reads name and description from
 * the Placemark's direct children and sends every other child to parseGeometry. parseGeometry
 * keeps the first Point coordinate and the first LineString and descends into MultiGeometry. Each
 * call to parse starts a new KmlDocument.
 */
package sollerix.lib.exchange.kml;

import sollerix.lib.exchange.ExchangeDocument;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Builds a KmlDocument from a parsed DOM tree. Elements are matched by local name, so "kml:Point"
 * counts as Point.
 */
public class KmlParser
{
	private Document document;
	private KmlDocument data;

	public KmlParser( Document document )
	{
		this.document = document;
	}

	public void parse()
	{
		data = new KmlDocument();
		Element root = document.getDocumentElement();
		if (root != null)
			collectPlacemarks( root );
	}

	/**
	 * Null until parse has run.
	 */
	public ExchangeDocument getData()
	{
		return data;
	}

	private void collectPlacemarks( Element element )
	{
		for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling())
		{
			if (node.getNodeType() != Node.ELEMENT_NODE)
				continue;

			Element child = (Element) node;
			if (localName( child ).equals( "Placemark" ))
				data.getPlacemarks().add( parsePlacemark( child ) );
			else
				collectPlacemarks( child );
		}
	}

	private KmlPlacemark parsePlacemark( Element element )
	{
		KmlPlacemark placemark = new KmlPlacemark();
		for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling())
		{
			if (node.getNodeType() != Node.ELEMENT_NODE)
				continue;

			Element child = (Element) node;
			String name = localName( child );
			if (name.equals( "name" ))
				placemark.setName( child.getTextContent().trim() );
			else if (name.equals( "description" ))
				placemark.setDescription( child.getTextContent().trim() );
			else
				parseGeometry( child, placemark );
		}
		return placemark;
	}

	// Takes the first Point and the first LineString, looking into MultiGeometry.
	private void parseGeometry( Element element, KmlPlacemark placemark )
	{
		String name = localName( element );
		if (name.equals( "Point" ))
		{
			// If a Point's coordinates give no valid tuple, the coordinate stays null, so a later
			// Point can still fill it.
			if (placemark.getPoint().getCoordinate() == null)
			{
				KmlLineString coordinates = parseCoordinates( element );
				if (coordinates.getCoordinates().size() > 0)
					placemark.setCoordinate( coordinates.getCoordinates().get( 0 ) );
			}
		}
		else if (name.equals( "LineString" ))
		{
			// The first LineString is kept even when none of its tuples parse, and any later
			// LineString is then ignored.
			if (placemark.getLineString() == null)
				placemark.setLineString( parseCoordinates( element ) );
		}
		else if (name.equals( "MultiGeometry" ))
		{
			for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling())
				if (node.getNodeType() == Node.ELEMENT_NODE)
					parseGeometry( (Element) node, placemark );
		}
	}

	// The tuples of the coordinates child, separated by any white space.
	private KmlLineString parseCoordinates( Element element )
	{
		KmlLineString line = new KmlLineString();
		for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling())
		{
			if (node.getNodeType() == Node.ELEMENT_NODE && localName( (Element) node ).equals( "coordinates" ))
			{
				// The text is trimmed first, because splitting text that starts with white space
				// on \s+ gives an empty first entry. Empty text yields one empty tuple, which
				// KmlCoordinate.parse rejects. The tuples of several coordinates children are
				// added one after another.
				for (String tuple : node.getTextContent().trim().split( "\\s+" ))
				{
					KmlCoordinate coordinate = KmlCoordinate.parse( tuple );
					if (coordinate != null)
						line.getCoordinates().add( coordinate );
				}
			}
		}
		return line;
	}

	private static String localName( Element element )
	{
		String name = element.getTagName();
		// The name is everything after the first colon. Without a colon, indexOf gives -1, so the
		// whole tag name is kept; for example, "ns:Placemark" gives "Placemark".
		return name.substring( name.indexOf( ':' ) + 1 );
	}
}
// end class
