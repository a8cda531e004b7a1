/*
 * Reports points of interest within 20 meters of a location through
 * TrackingEvents.notifyPointAdded. scan posts the work to a Handler on the calling thread, and a
 * static flag blocks overlapping scans. A scan that starts within 30 seconds of the last one ends
 * at once. Hits are sent as messages to resultHandler, which dispatches them.
 */
package sollerix.lib.tracking;

import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.maps.data.adventures.Pois;
import sollerix.lib.utils.DateTime;

import android.os.Handler;
import android.os.Message;

public class PoiScanner implements Runnable
{
	private TrackPoint location;
	private static boolean scanning;
	private static long lastScanTime;

	private static Handler resultHandler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			dispatchResult(message.what, (PoiHit)message.obj);
		}
	};

	private PoiScanner(TrackPoint location)
	{
		this.location = location;
	}

	private static class PoiHit
	{
		long poiId;
		int distance;

		PoiHit(long poiId, float distance)
		{
			this.poiId = poiId;
			this.distance = (int)distance;
		}
	}

	public static void scan(TrackPoint location)
	{
		if (scanning) return;
		scanning = true;
		new Handler().post(new PoiScanner(location));
	}

	private static void dispatchResult(int what, PoiHit poiHit)
	{
		TrackingEvents.notifyPointAdded(poiHit.poiId, poiHit.distance);
	}

	@Override
	public void run()
	{
		long now = new DateTime().getMillis() / 1000;
		if (lastScanTime > 0 && now - lastScanTime < 30)
		{
			scanning = false;
			return;
		}
		lastScanTime = now;
		final Pois pois = new Pois();
		pois.load();
		for (Poi poi : pois)
		{
			int distance = (int)poi.getLocation().distanceTo(location);
			// Distance is truncated to whole meters, so 19.8 m counts as 19 and is reported.
			if (distance < 20)
			{
				Message msg = resultHandler.obtainMessage(1, new PoiHit(poi.getId(), distance));
				resultHandler.sendMessage(msg);
			}
		}
		scanning = false;
	}
	
}
