/*
 * Keeps a process-wide running sum of the distance between successive track points and shows a map
 * alert each time the sum passes the reminder interval from preferences, then starts over.
 * loadPreferences runs once when the class loads and has to be called again for changed settings
 * to apply.
 */
package sollerix.lib.signs.work;

import sollerix.lib.Shared;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.settings.Preferences;
import sollerix.lib.tracking.TrackPoint;

public class WorkDistanceTracker
{
	private static boolean trackingEnabled;
	private static int minDistance;
	private static double accumulatedDistance;
	private static TrackPoint lastPoint;
	
	static
	{
		loadPreferences();
	}
	
	public static void resetDistance()
	{
		accumulatedDistance = 0.0;
	}
	
	public static double getDistance()
	{
		return accumulatedDistance;
	}
	
	public static void accumulateDistance(final TrackPoint point)
	{
		if (!Shared.AppConfig.isSupportsSigns() || !trackingEnabled)
			return;
		
		// With an interval of 500 and points 300 apart, the first point only sets lastPoint, the
		// second brings the sum to 300, and the third brings it to 600, alerts and resets it to 0.
		if (lastPoint != null)
			accumulatedDistance += point.distanceTo(lastPoint);
		
		lastPoint = point;
		
		if (accumulatedDistance > minDistance)
		{
			ActivityMap.showDistanceAlert();
			
			accumulatedDistance = 0.0;
		}
	}	
	
	public static void loadPreferences()
	{
		trackingEnabled = Preferences.getInstance().isSignReminder();
		// Clearing lastPoint while tracking is off stops the first point after re-enabling from
		// adding the gap back to an old position.
		if (!trackingEnabled)
			lastPoint = null;
		minDistance = Preferences.getInstance().getSignReminderInterval();
	}

}
