/*
 * Draws an adventure's altitude profile by turning its points into a track and handing that track
 * to the TrackGragh base.
 */
package sollerix.lib.controls;

import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventurePoint;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.TrackPointList;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The altitude profile of an adventure's route, drawn like a track's.
 */
public class AdventureGraph extends TrackGragh {

	public AdventureGraph(Context context) {
		super(context);
	}

	public AdventureGraph(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AdventureGraph(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Copies each adventure point's location into a new point list and sets it as a track in the
	 * adventure's color, so the profile follows the points in the order getPoints returns them.
	 */
	public void setAdventure(Adventure adventure) {
		TrackPointList points = new TrackPointList();
		for (AdventurePoint point : adventure.getPoints()) {
			points.add(point.getLocation());
		}
		setTrack(new Track(points, adventure.getColor()));
	}
}
