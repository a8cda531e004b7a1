/*
 * Writes and reads KML, optionally packed in a zip archive. fileType, fixed at construction,
 * decides whether write zips the KML together with waypoint images and whether read unpacks a KMZ
 * before parsing. Writing streams one Placemark per track and per waypoint with an XmlSerializer.
 * Reading parses a DOM through the base class and KmlParser, then turns point placemarks into
 * waypoints and line placemarks into tracks; altroutes is left untouched.
 */
package sollerix.lib.exchange.kml;

import sollerix.lib.AppBase;
import sollerix.lib.Shared.ExchangeFile;
import sollerix.lib.exchange.ExchangeFormat;
import sollerix.lib.routing.RouteList;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.TrackList;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.Waypoint;
import sollerix.lib.tracking.WaypointList;
import sollerix.lib.utils.DuplicateFilter;
import sollerix.lib.utils.FileUtils;

import android.util.Xml;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.w3c.dom.Document;
import org.xmlpull.v1.XmlSerializer;

public class KmlFormat extends ExchangeFormat
{
	/**
	 * KMZ and ZIP both turn on zipping in write, but only KMZ unpacks in read.
	 */
	private ExchangeFile fileType;

	//--------------- Instantiation & init

	public KmlFormat( ExchangeFile ftype )
	{
		fileType = ftype;
	}

	//--------------- Accessing

	@Override
	public String getFormatName()
	{
		return "KML";
	}

	//------------------------------------------------------------------------------

	@Override
	public String write( File filepath, TrackList tracks, WaypointList waypoints, String name )
	{
		// * when zipping, waypoint images are packed along and shown in the description

		String result = null;
		// Files to pack into the archive: the KML first, then each existing waypoint image. The
		// list is filled only when zipping.
		ArrayList<String> suppfiles = new ArrayList<String>();

		boolean usingZip = (fileType == ExchangeFile.KMZ) || (fileType == ExchangeFile.ZIP);
		FileOutputStream stream = null;

		try
		{
			// KML
			File destDir = ExchangeFormat.ensureDirectory( this );

			// The plain KML is always written first under a KML file name, replacing any old one,
			// even when an archive is the target.
			File file = new File( destDir, ExchangeFile.KML.toSafeFileName( name ) );
			if (file.exists())
				file.delete();

			if (usingZip)
				suppfiles.add( file.getAbsolutePath() );

			SimpleDateFormat df = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH );
			df.setTimeZone( TimeZone.getTimeZone( "UTC" ) );

			stream = new FileOutputStream( file );

			XmlSerializer xml = Xml.newSerializer();

			xml.setOutput( stream, "UTF-8" );
			xml.setFeature( "http://xmlpull.org/v1/doc/features.html#indent-output", true );

			xml.startDocument( "UTF-8", true);

			xml.startTag( null, "kml" );
			xml.attribute( null, "version", "1.1" );
			xml.attribute( null, "creator", AppBase.getConfig().getAppName() );
			xml.attribute( null, "xmlns", "http://www.opengis.net/kml/2.2" );

			xml.startTag( null, "Document" );
			
			// Name
			xml.startTag( null, "name" );
			xml.text( name );
			xml.endTag( null, "name" );

			// Tracks
			if (tracks != null)
			{
				for (Track track : tracks)
				{
					xml.startTag( null, "Placemark" );
					
					xml.startTag( null, "name" );
					xml.text( track.getName() );
					xml.endTag( null, "name" );
					
					xml.startTag( null, "Style" );
					{
						xml.startTag( null, "LineStyle" );
						{
							xml.startTag( null, "color" );
							// The colour is written in aabbggrr order as hex without zero padding.
							// For example, 0xFF0000FF gives ffff0000, while 0x000000FF gives
							// ff0000.
							xml.text( Integer.toHexString( swapRedBlue( track.getColor() ) ) );
							xml.endTag( null, "color" );

							xml.startTag( null, "width" );
							// Integer division halves the width, so 5 becomes 2 and 1 becomes 0.
							xml.text( Integer.toString( track.getWidth() / 2 ) );
							xml.endTag( null, "width" );
						}
						xml.endTag( null, "LineStyle" );
					}
					xml.endTag( null, "Style" );

					StringBuilder gxwp = new StringBuilder();
					
					xml.startTag( null, "LineString" );
					{
						// Tuples are separated by newlines with none trailing. A track with no
						// points yields an empty coordinates element.
						int pcount = 0;
						for (TrackPoint point : track.getPoints())
						{
							if (pcount > 0)
								gxwp.append( '\n' );
							
							gxwp.append( ExchangeFormat.formatCoordinate( point.getLatitude(), point.getLongitude(), point.getAltitude() ) );

							++pcount;
						}
						
						xml.startTag( null, "coordinates" );
						xml.text( gxwp.toString() );
						xml.endTag( null, "coordinates" );
					}
					xml.endTag( null, "LineString" );
					
					xml.endTag( null, "Placemark" );
				}
			}
			
			// Waypoints
			if (waypoints != null)
			{
				for (Waypoint waypoint : waypoints)
				{
					String waimage = waypoint.getImage();

					File imageFile = (waimage != null) ? new File( waimage ) : null;
					
					boolean hasImage = false;
					// An image is packed only when zipping and the path names an existing file;
					// otherwise it is left out of both the archive and the description.
					if (usingZip)
					{
						if ((waimage != null) && (waimage.length() > 0))
						{
							if (imageFile.exists())
							{
								hasImage = true;
								suppfiles.add( imageFile.getAbsolutePath() );
							}
						}
					}
					
					xml.startTag( null, "Placemark" );

					xml.startTag( null, "name" );
					xml.text( waypoint.getName() );
					xml.endTag( null, "name" );

					String comment = waypoint.getComment();
					if (comment == null)
						comment = "";

					if (hasImage)
					{
						if (comment.length() > 0)
							comment += "<br/><br/>";

						// Only the file's name goes into src. For example, comment Summit with
						// image /x/p.jpg becomes Summit<br/><br/><img src="p.jpg"
						// height="400px"/>, which xml.text escapes into plain description text.
						comment += "<img src=\"" + imageFile.getName() + "\" height=\"400px\"/>";
					}

					xml.startTag( null, "description" );
					xml.text( comment );
					xml.endTag( null, "description" );

					xml.startTag( null, "styleUrl" );
					xml.text( "#msn_ylw-pushpin00" );
					xml.endTag( null, "styleUrl" );

					xml.startTag( null, "Point" );
					{
						xml.startTag( null, "altitudeMode" );
						// A zero altitude is written as clampToGround and any other value as
						// absolute.
						xml.text( (waypoint.getAltitude() == 0) ? "clampToGround" : "absolute" );
						xml.endTag( null, "altitudeMode" );
					
						xml.startTag( null, "coordinates" );
						xml.text( ExchangeFormat.formatCoordinate( waypoint.getLatitude(), waypoint.getLongitude(), waypoint.getAltitude() ) );
						xml.endTag( null, "coordinates" );
					}
					xml.endTag( null, "Point" );
						
					xml.endTag( null, "Placemark" );				
				}
			}
			
			xml.endTag( null, "Document" );
			xml.endTag( null, "kml" );

			xml.flush();
			xml.endDocument();
			// The stream is closed here, before zipping, so the archive gets the finished KML. The
			// catch block closes it only on failure.
			stream.close();

			if (usingZip)
			{
				destDir = ExchangeFormat.ensureDirectory( this );

				File zipfile = new File( destDir, fileType.toSafeFileName( name ) );
				if (zipfile.exists())
					zipfile.delete();
				
				DuplicateFilter compressor = new DuplicateFilter();
				// If zipping fails, the method returns null and the loose KML stays on disk.
				if (!compressor.zip( suppfiles.toArray( new String[0] ), zipfile.getAbsolutePath() ))
					return null;
				
				// After a successful zip only the archive remains, and its path is what gets
				// scanned and returned.
				file.delete();
				
				file = zipfile;
			}
			
			FileUtils.scanFile( file );
			result = file.getAbsolutePath();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();

			if (stream != null)
			{
				try
				{
					stream.close();
				}
				catch (Exception closeEx)
				{
				}
			}
		}
		
		return result;
	}

	//------------------------------------------------------------------------------

	@Override
	public void read( InputStream stream, TrackList tracks, WaypointList waypoints, RouteList altroutes )
	{
		// A null stream leaves every list untouched.
		if (stream != null)
		{
			try
			{
				// A KMZ is a zip archive; its first .kml entry holds the document.
				if (fileType == ExchangeFile.KMZ)
				{
					ZipInputStream zip = new ZipInputStream( stream );
					ZipEntry entry;
					// Entries are skipped until one whose name ends in .kml, in any letter case.
					// With no such entry, stream becomes null and nothing is parsed. Otherwise
					// parsing reads from the ZipInputStream positioned at that first match.
					while ((entry = zip.getNextEntry()) != null && !entry.getName().toLowerCase( Locale.ENGLISH ).endsWith( ".kml" ))
						zip.closeEntry();
					stream = (entry != null) ? zip : null;
				}

				Document doc = (stream != null) ? super.parseXml( stream ) : null;
				if (doc != null)
				{
					KmlParser parser = new KmlParser( doc );
					parser.parse();

					KmlDocument document = (KmlDocument) parser.getData();

					List<KmlPlacemark> placemarks = document.getPlacemarks();
					if (placemarks != null)
					{
						for (KmlPlacemark placemark : placemarks)
						{
							KmlCoordinate coord = placemark.getPoint().getCoordinate();
							// A placemark with a point coordinate becomes a waypoint. Without one
							// it becomes a track only if it has a LineString; otherwise it is
							// dropped.
							if (coord == null)
							{
								KmlLineString line = placemark.getLineString();
								if (line != null)
								{
									Track track = new Track();

									track.setName( placemark.getName() );

									for (KmlCoordinate lc : line.getCoordinates())
									{
										TrackPoint point = new TrackPoint( lc.getLatitude(), lc.getLongitude() );
										point.setAltitude( lc.getAltitude() );

										track.getPoints().add( point );
									}

									track.computeStats( 0.0f );

									tracks.add( track );
								}
							}
							else
							{
								Waypoint waypoint = new Waypoint( coord.getLatitude(), coord.getLongitude() );
							
								waypoint.setName( placemark.getName() );
								waypoint.setComment( placemark.getDescription() );
								// The Double altitude is truncated toward zero, so 310.7 gives
								// 310.
								waypoint.setAltitude( (int) coord.getAltitude().doubleValue() );
								
								waypoints.add( waypoint );
							}
						}
					}
				}
			}
			catch (Exception ex)
			{
				// Placemarks converted before a failure stay in the lists.
				ex.printStackTrace();
			}
		}
	}
}
// end class
