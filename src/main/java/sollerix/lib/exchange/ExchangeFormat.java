/*
 * Chooses a KML or GPX format object and drives imports and exports through it. An import opens a
 * content Uri, picks the format from the path's suffix, and has that subclass's read fill a track
 * list and a waypoint list, both started from loadAll, plus a new route list; ImportResult then
 * wraps them. An export maps an ExchangeFile to a format and calls its write; GpxFormat and
 * KmlFormat put their output in a directory named after the format under the storage root.
 * Subclasses share the DOM parser setup, the coordinate formatter and the colour channel swap kept
 * here.
 */
package sollerix.lib.exchange;

import sollerix.lib.Shared;
import sollerix.lib.Shared.ExchangeFile;
import sollerix.lib.download.GeoBounds;
import sollerix.lib.exchange.kml.KmlFormat;
import sollerix.lib.exchange.gpx.GpxFormat;
import sollerix.lib.files.Storage;
import sollerix.lib.routing.Route;
import sollerix.lib.routing.RouteList;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.TrackList;
import sollerix.lib.tracking.Waypoint;
import sollerix.lib.tracking.WaypointList;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.InputStream;
import java.util.Formatter;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;

public abstract class ExchangeFormat
{
	/**
	 * Holds the lists one import filled. The track and waypoint lists start from
	 * TrackList.loadAll() and WaypointList.loadAll() rather than from empty lists, so they can
	 * hold more than the file's contents.
	 */
	public static class ImportResult
	{
		private TrackList tracks;
		private WaypointList waypoints;
		private RouteList routes;

		//--------------- Instantiation & init

		public ImportResult( TrackList a_tracks, WaypointList a_waypoints, RouteList a_routes )
		{
			tracks = a_tracks;
			waypoints = a_waypoints;
			routes = a_routes;
		}

		//--------------- Accessing

		public boolean hasData()
		{
			// Routes are not counted, so a file with only routes reports no data. Entries that
			// loadAll supplied before the read also make this true.
			return (tracks.size() > 0) || (waypoints.size() > 0);
		}

		public TrackList getTracks()
		{
			return tracks;
		}

		public WaypointList getWaypoints()
		{
			return waypoints;
		}

		public GeoBounds getExtent()
		{
			// The running box starts as null and is passed into each union call, so the first call
			// receives null. With all three lists empty the result stays null.
			GeoBounds box = null;

			for (Track track : tracks)
				box = GeoBounds.unionWithTrack( box, track );

			for (Waypoint waypoint : waypoints)
				box = GeoBounds.unionWithWaypoint( box, waypoint );

			for (Route route : routes)
				box = GeoBounds.unionWithRoute( box, route );

			return box;
		}
	}

	//--------------- Implementation helpers

	protected static int swapRedBlue( int color )
	{
		// Swaps bits 0-7 with bits 16-23 and keeps alpha and green, turning ARGB into KML's
		// aabbggrr order. For example, 0xFF112233 becomes 0xFF002200 + 0x330000 + 0x11 =
		// 0xFF332211.
		return (color & 0xFF00FF00) + ((color & 0x000000FF) << 16) + ((color & 0x00FF0000) >> 16);
	}

	//--------------- Importing data

	private static ExchangeFormat.ImportResult parseStream( ExchangeFormat exchanger, InputStream stream )
	{
		// Returns null when no format matched the suffix or the stream could not be opened.
		// Otherwise read fills the lists in place, and they are wrapped as they stand, even if
		// reading stopped on a caught error.
		ExchangeFormat.ImportResult data = null;

		if ((exchanger != null) && (stream != null))
		{
			TrackList tracks = TrackList.loadAll();
			WaypointList waypoints = WaypointList.loadAll();
			RouteList routes = new RouteList();

			exchanger.read( stream, tracks, waypoints, routes );
			data = new ImportResult( tracks, waypoints, routes );
		}

		return data;
	}

	//------------------------------------------------------------------------------

	public static ExchangeFormat.ImportResult importFrom( Uri uri, Context context )
	{
		InputStream stream = null;
		try
		{
			// A failure to open leaves stream null, which parseStream turns into a null result
			// instead of an exception.
			stream = context.getContentResolver().openInputStream( uri );
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		return parseStream( formatFor( uri ), stream );
	}

	public static ExchangeFormat formatFor( Uri uri )
	{
		ExchangeFormat exchanger = null;

		String path = uri.getPath();
		if (path != null)
		{
			// The suffix runs from the last dot in the whole path, dot included, and is
			// lower-cased, so /files/Trip.KMZ gives .kmz. A dot only in a folder name yields a
			// suffix with a slash in it, and that suffix maps to no format.
			int index = path.lastIndexOf( "." );
			if (index >= 0)
			{
				String filename = path.substring( index ).toLowerCase( Locale.getDefault() );

				ExchangeFile exchangeFile = ExchangeFile.fromExtension( filename );
				// Only KML and KMZ are routed through fromExtension. GPX is matched by comparing
				// strings, and a ZIP type is not handled here, so it gives null.
				if ((exchangeFile == ExchangeFile.KML) ||
					(exchangeFile == ExchangeFile.KMZ))
				{
					exchanger = new KmlFormat( exchangeFile );
				}
				else if (filename.equals( ExchangeFile.GPX.getExtension() ))
				{
					exchanger = new GpxFormat();
				}
			}
		}

		return exchanger;
	}

	//------------------------------------------------------------------------------

	public static File directoryFor( Shared.ExchangeFile exchange )
	{
		// exchange must be KML, KMZ, ZIP or GPX. For any other value createFormat returns null,
		// and ensureDirectory then calls getFormatName on it.
		return ExchangeFormat.ensureDirectory( ExchangeFormat.createFormat( exchange ) );
	}

	public static File ensureDirectory( ExchangeFormat exchanger )
	{
		// The folder name comes from getFormatName rather than from the file type, so KML, KMZ and
		// ZIP output all share one folder.
		File dir = new File( Storage.getRootDirectory(), exchanger.getFormatName() );
		if (!dir.exists())
		{
			dir.mkdirs();
			dir.mkdir();
		}

		return dir;
	}

	protected static String formatCoordinate( double latitude, double longitude, double altitude )
	{
		Formatter formatter = new Formatter();

		// KML tuples are ordered longitude, latitude, altitude. Locale.ENGLISH keeps a dot as the
		// decimal sign. For example, latitude 48.5, longitude 9.25 and altitude 310.04 give
		// 9.250000,48.500000,310.0.
		formatter.format( Locale.ENGLISH, "%f,%f,%.1f", longitude, latitude, altitude );
		String result = formatter.toString();

		formatter.close();

		return result;
	}

	//------------------------------------------------------------------------------

	protected abstract String getFormatName();

	//------------------------------------------------------------------------------

	public static String exportFile( Shared.ExchangeFile exchange, File filepath, TrackList tracks, WaypointList waypoints, String filename )
	{
		String result = null;

		// Returns null when the type has no format or the writer failed; otherwise it returns the
		// absolute path the writer reports.
		ExchangeFormat exchanger = ExchangeFormat.createFormat( exchange );

		if (exchanger != null)
			result = exchanger.write( filepath, tracks, waypoints, filename );

		return result;
	}

	//------------------------------------------------------------------------------

	public static ExchangeFormat createFormat( Shared.ExchangeFile exchange )
	{
		ExchangeFormat exchanger = null;

		// ZIP also gets a KmlFormat, whose write packs the KML into an archive; any other type
		// gives null.
		if ((exchange == ExchangeFile.KML) ||
			(exchange == ExchangeFile.KMZ) ||
			(exchange == ExchangeFile.ZIP))
		{
			exchanger = new KmlFormat( exchange );
		}
		else if (exchange == ExchangeFile.GPX)
		{
			exchanger = new GpxFormat();
		}

		return exchanger;
	}

	//--------------- Accessing

	public abstract String write( File filepath, TrackList tracks, WaypointList waypoints, String name );

	protected Document parseXml( InputStream stream )
	{
		// Any setup or parse failure is printed and yields null, so both readers check the result
		// before using it.
		Document doc = null;
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

			// keep the parser from resolving external entities where it supports that
			try
			{
				factory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
				factory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
			}
			catch (ParserConfigurationException ignored)
			{
				// feature not supported by this parser
			}

			DocumentBuilder builder = factory.newDocumentBuilder();
			doc = builder.parse( stream, "UTF-8" );
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
		return doc;
	}

	//--------------- Accessing

	public abstract void read( InputStream stream, TrackList tracks, WaypointList waypoints, RouteList altroutes );
}
// end class
