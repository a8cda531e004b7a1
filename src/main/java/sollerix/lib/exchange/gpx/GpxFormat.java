package sollerix.lib.exchange.gpx;

import sollerix.lib.exchange.ExchangeFormat;
import sollerix.lib.routing.Route;
import sollerix.lib.routing.RouteList;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.TrackList;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.Waypoint;
import sollerix.lib.tracking.WaypointList;
import sollerix.lib.utils.Units;

import android.text.TextUtils;

import java.io.File;
import java.io.InputStream;
import java.util.List;

import org.w3c.dom.Document;

public class GpxFormat extends ExchangeFormat
{
	@Override
	public String getFormatName()
	{
		return "GPX";
	}

	@Override
	public String write( File filepath, TrackList tracks, WaypointList waypoints, String name )
	{
		return null;
	}

	@Override
	public void read( InputStream stream, TrackList tracks, WaypointList waypoints, RouteList altroutes )
	{
		Track track = null;
		Waypoint waypoint = null;
		Route altroute;

		// An exception stops the import partway through. Items already added to the caller's lists
		// stay there.
		try
		{
			Document doc = super.parseXml( stream );
			if (doc != null)
			{
				GpxParser parser = new GpxParser( doc );
				parser.parse();

				GpxDocument gpd = (GpxDocument) parser.getData();
				// peekTracks returns null when the document never created a track list, hence the
				// null check.
				List<GpxTrack> gpxTracks = gpd.peekTracks();
				if (gpxTracks != null)
				{
					for (GpxTrack gpxTrack : gpxTracks)
					{
						track = new Track();

						track.setName( gpxTrack.getName() );
						track.setColor( Units.parseColor( gpxTrack.getColor(), Track.DEFAULT_COLOR ) );

						for (GpxTrackSegment segment : gpxTrack.getSegments())
						{
							for (TrackPoint point : segment.getPoints())
								track.getPoints().add( point );
						}

						track.computeStats( 0.0f );

						tracks.add( track );
					}
				}

				List<GpxWaypoint> gpxWaypoints = gpd.peekWaypoints();
				if (gpxWaypoints != null)
				{
					for (GpxWaypoint gpxWaypoint : gpxWaypoints)
					{
						waypoint = new Waypoint( gpxWaypoint.getLatitude(), gpxWaypoint.getLongitude() );
					
						waypoint.setName( gpxWaypoint.getName() );

						// Falls back to the description, then to "", so a waypoint never gets a
						// null comment.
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

				// getRoutes creates an empty list when none was parsed, unlike the peek methods.
				List<GpxRoute> gpxRoutes = gpd.getRoutes();
				if (gpxRoutes != null)
				{
					for (GpxRoute gpxRoute : gpxRoutes)
					{
						altroute = new Route();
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
			ex.printStackTrace();
		}
	}
}
// end class
