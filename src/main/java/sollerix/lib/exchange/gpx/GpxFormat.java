/*
 * Reads and writes GPX 1.1 on top of ExchangeFormat. write streams waypoints and tracks straight
 * to a file with an XmlSerializer. read takes the base class's DOM, lets GpxParser build a
 * GpxDocument from it, and copies that document's tracks, waypoints and routes into the caller's
 * lists.
 */
package sollerix.lib.exchange.gpx;

import sollerix.lib.AppBase;
import sollerix.lib.Shared.ExchangeFile;
import sollerix.lib.exchange.ExchangeFormat;
import sollerix.lib.routing.Route;
import sollerix.lib.routing.RouteList;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.TrackList;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.Waypoint;
import sollerix.lib.tracking.WaypointList;
import sollerix.lib.utils.FileUtils;
import sollerix.lib.utils.Units;

import android.text.TextUtils;
import android.util.Xml;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.w3c.dom.Document;
import org.xmlpull.v1.XmlSerializer;

public class GpxFormat extends ExchangeFormat
{
	@Override
	public String getFormatName()
	{
		return "GPX";
	}

	/**
	 * Writes a GPX 1.1 file into the GPX directory: one wpt per waypoint, one trk with a single
	 * trkseg per track. Returns its path, or null when writing failed.
	 */
	@Override
	public String write( File filepath, TrackList tracks, WaypointList waypoints, String name )
	{
		String result = null;
		FileOutputStream stream = null;

		try
		{
			// FileOutputStream replaces any existing file of that name.
			File file = new File( ExchangeFormat.ensureDirectory( this ), ExchangeFile.GPX.toSafeFileName( name ) );

			// Times are written in UTC with a literal Z, so 86400000 ms becomes
			// 1970-01-02T00:00:00Z.
			SimpleDateFormat df = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH );
			df.setTimeZone( TimeZone.getTimeZone( "UTC" ) );

			stream = new FileOutputStream( file );
			XmlSerializer xml = Xml.newSerializer();
			xml.setOutput( stream, "UTF-8" );
			xml.setFeature( "http://xmlpull.org/v1/doc/features.html#indent-output", true );
			xml.startDocument( "UTF-8", true );

			xml.startTag( null, "gpx" );
			xml.attribute( null, "xmlns", "http://www.topografix.com/GPX/1/1" );
			xml.attribute( null, "version", "1.1" );
			xml.attribute( null, "creator", AppBase.getConfig().getAppName() );

			xml.startTag( null, "metadata" );
			writeText( xml, "name", name );
			xml.endTag( null, "metadata" );

			if (waypoints != null)
			{
				for (Waypoint waypoint : waypoints)
				{
					// writePoint leaves wpt open, so name and desc land inside it before it is
					// closed. This also keeps the GPX child order of ele and time before name.
					writePoint( xml, "wpt", waypoint.getLatitude(), waypoint.getLongitude(), waypoint.getAltitude(), waypoint.getTime(), df );
					writeText( xml, "name", waypoint.getName() );
					writeText( xml, "desc", waypoint.getComment() );
					xml.endTag( null, "wpt" );
				}
			}

			if (tracks != null)
			{
				for (Track track : tracks)
				{
					xml.startTag( null, "trk" );
					writeText( xml, "name", track.getName() );
					xml.startTag( null, "trkseg" );
					// Each track becomes one trk with a single trkseg holding every point in list
					// order.
					for (TrackPoint point : track.getPoints())
					{
						writePoint( xml, "trkpt", point.getLatitude(), point.getLongitude(), point.getAltitude(), point.getTime(), df );
						xml.endTag( null, "trkpt" );
					}
					xml.endTag( null, "trkseg" );
					xml.endTag( null, "trk" );
				}
			}

			xml.endTag( null, "gpx" );
			xml.endDocument();
			xml.flush();

			// This runs only when serialization finished, so any failure leaves result null. The
			// finally block closes the stream in both cases.
			FileUtils.scanFile( file );
			result = file.getAbsolutePath();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			try
			{
				if (stream != null)
					stream.close();
			}
			catch (IOException ignored)
			{
			}
		}

		return result;
	}

	// Opens the point element; the caller adds its children and closes it. A time of 0 is left out.
	private static void writePoint( XmlSerializer xml, String tag, double lat, double lon, double ele, long time, SimpleDateFormat df ) throws IOException
	{
		xml.startTag( null, tag );
		// Double.toString does not depend on locale, so 48.5 is written as 48.5. ele is always
		// written, so an altitude of zero appears as 0.0.
		xml.attribute( null, "lat", Double.toString( lat ) );
		xml.attribute( null, "lon", Double.toString( lon ) );
		writeText( xml, "ele", Double.toString( ele ) );
		if (time != 0)
			writeText( xml, "time", df.format( time ) );
	}

	private static void writeText( XmlSerializer xml, String tag, String text ) throws IOException
	{
		// Null or empty text writes no element at all, not an empty one.
		if (!TextUtils.isEmpty( text ))
		{
			xml.startTag( null, tag );
			xml.text( text );
			xml.endTag( null, tag );
		}
	}

	@Override
	public void read( InputStream stream, TrackList tracks, WaypointList waypoints, RouteList altroutes )
	{
		Track track = null;
		Waypoint waypoint = null;
		Route altroute;

		try
		{
			Document doc = super.parseXml( stream );
			if (doc != null)
			{
				GpxParser parser = new GpxParser( doc );
				parser.parse();

				GpxDocument gpd = (GpxDocument) parser.getData();
				// The list is null when the file had no trk, and then the loop is skipped.
				List<GpxTrack> gpxTracks = gpd.peekTracks();
				if (gpxTracks != null)
				{
					for (GpxTrack gpxTrack : gpxTracks)
					{
						track = new Track();

						// Without a name the track keeps the dated default name.
						if (!TextUtils.isEmpty( gpxTrack.getName() ))
							track.setName( gpxTrack.getName() );
						track.setColor( Units.parseColor( gpxTrack.getColor(), Track.DEFAULT_COLOR ) );

						// Segments are joined into one point list, so a track with several
						// segments comes in as one continuous line.
						for (GpxTrackSegment segment : gpxTrack.getSegments())
						{
							for (TrackPoint point : segment.getPoints())
								track.getPoints().add( point );
						}

						// Stats are computed only after every point has been added.
						track.computeStats( 0.0f );

						tracks.add( track );
					}
				}

				List<GpxWaypoint> gpxWaypoints = gpd.peekWaypoints();
				if (gpxWaypoints != null)
				{
					for (GpxWaypoint gpxWaypoint : gpxWaypoints)
					{
						// Altitude is truncated to int, so 312.9 becomes 312.
						waypoint = new Waypoint( gpxWaypoint.getLatitude(), gpxWaypoint.getLongitude(), (int) gpxWaypoint.getAltitude() );
					
						if (!TextUtils.isEmpty( gpxWaypoint.getName() ))
							waypoint.setName( gpxWaypoint.getName() );

						// The cmt text is preferred, then desc, then an empty string, so
						// setComment never receives null.
						String comment = gpxWaypoint.getComment();
						if (TextUtils.isEmpty( comment ))
						{
							comment = gpxWaypoint.getDescription();
							if (TextUtils.isEmpty( comment ))
								comment = "";
						}

						waypoint.setComment( comment );

						waypoints.add( waypoint );
					}
				}

				// Unlike the peek calls, getRoutes creates an empty list when none exists. The
				// null check therefore always passes, and a file without routes just loops zero
				// times.
				List<GpxRoute> gpxRoutes = gpd.getRoutes();
				if (gpxRoutes != null)
				{
					for (GpxRoute gpxRoute : gpxRoutes)
					{
						altroute = new Route();
						// The name is set even when empty, unlike tracks and waypoints, which keep
						// their own name in that case.
						altroute.setName( gpxRoute.getName() );

						for (TrackPoint point : gpxRoute.getPoints())
							altroute.getPoints().add( point );

						altroutes.add( altroute );
					}
				}
			}
		}
		catch (Exception ex)
		{
			// Items added before a failure stay in the lists, and the caller still wraps them.
			ex.printStackTrace();
		}
	}
}
// end class
