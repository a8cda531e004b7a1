/*
 * Shares the device's position with a web service, sending at most one point per configured
 * interval. load reads the session and preferences and must run before submit. submit keeps only
 * the newest point, and sendIfDue checks the enabled flag, the mode and the elapsed time before
 * starting an upload thread. All state is static, and with an interval of two seconds or more a
 * Handler timer re-runs sendIfDue, so a point that arrived while waiting still goes out.
 */
package sollerix.lib.tracking;

import sollerix.lib.authentication.UserAccount;
import sollerix.lib.db.base.RequestMessage;
import sollerix.lib.init.AppInitializer;
import sollerix.lib.net.WebClient;
import sollerix.lib.net.WebResponse;
import sollerix.lib.settings.Preferences;
import sollerix.lib.utils.DateTime;

import android.os.Handler;

import org.json.JSONObject;

public class LocationSharer
{
	private static boolean enabled;
	
	private static int mode;
	private static Handler timer;
	private static long lastSent; // Unix time
	private static TrackPoint pendingPoint;
	private static UserAccount session;
	private static long intervalSeconds;
	private static String deviceId;
	private static String tag = "LocationSharing";

	/**
	 * Each upload runs on its own thread with the session, device id and point captured at
	 * creation, so later changes to the static fields do not affect it.
	 */
	private static class PositionUploader extends Thread
    {
		private TrackPoint point;
		private UserAccount session;
		private String deviceId;

		PositionUploader(UserAccount session, String deviceId, TrackPoint point)
		{
			this.session = session;
			this.point = point;
			this.deviceId = deviceId;
		}

		@Override
		public void run()
		{
			if (session == null || point == null) return;
			RequestMessage request = new RequestMessage(session.getEmail(), "userPosition");
			request.put("deviceId", deviceId);
			request.put("latitude", point.getLatitude());
			request.put("longitude", point.getLongitude());
			request.put("altitude", (int)point.getAltitude());
			// The point time is in milliseconds and is sent as whole seconds.
			request.put("time", point.getTime() / 1000);
			WebClient client = new WebClient();
			client.setResponseListener(new WebClient.ResponseListener() {
				@Override
				public void onResponse(WebResponse response)
				{
					try
					{
						if (response.getStatusCode() == WebResponse.StatusCodeType.OK)
						{
							JSONObject parser = new JSONObject(response.getContent());
							if (parser != null)
							{
								String result = parser.getString("response");
								// Only an "ok" reply records the send time; other replies and
								// errors leave lastSent unchanged.
								if (result.equals("ok"))
									markSent();
								else if (result.equals("error"))
								{
									String msg = parser.getString("message");
									if (msg.length() > 0) {}
								}
							}
						}
					}
					catch (Exception ex) { ex.printStackTrace(); }
				}
			});
			client.post("https://203.0.113.10/wms/mobileApps/trackUser.php", request);
		}
	}
	
	public static void load()
	{
		session = UserAccount.getInstance();
        deviceId = AppInitializer.getDeviceId();
		// With no user session, sharing stays disabled and the mode and interval keep their
		// previous values.
		if (session == null)
		{
			enabled = false;
			return;
		}
		
		final Preferences prefs = Preferences.getInstance();

		enabled = prefs.isShareLocation();
		mode = prefs.getShareLocationCondition();
		intervalSeconds = prefs.getShareLocationInterval();
	}
	
	public static void submit(TrackPoint point)
	{
		pendingPoint = point;
		// Once a point has been sent and the interval is two seconds or more, the timer does the
		// sending, so here the point is only stored.
		if (intervalSeconds >= 2 && lastSent != 0) return;

		sendIfDue();
	}
	
	private static Runnable timerTask = new Runnable() {
	    public void run() { sendIfDue(); }
	};
	
	private static void scheduleSend()
	{
		if (timer != null)
		{
			timer.removeCallbacks(timerTask);
			timer = null;
		}
		timer = new Handler();
		// new Handler() binds to the calling thread's looper, so this must run on a thread that
		// has one; cancelling first leaves at most one pending callback.
		timer.postDelayed(timerTask, (long)intervalSeconds * 1000);
	}
	
	private static void sendIfDue()
	{
		if (pendingPoint == null || !enabled) return;
		// Mode 1 shares only while a tracker is active.
		if (mode == 1 && !Tracker.hasActiveTracker()) return;
		if (intervalSeconds > 1)
		{
			if (lastSent > 0)
			{
				long seconds = new DateTime().getMillis() / 1000;
				// Example: with an interval of 60, a last send at 1000 and now at 1030, 30 is less
				// than 60, so nothing is sent. With an interval of 0 or 1, this check and the
				// timer are skipped and every submit uploads.
				if (seconds - lastSent < intervalSeconds) return;
			}
		}
		if (intervalSeconds >= 2)
			scheduleSend();
		new PositionUploader(session, deviceId, pendingPoint).start();
	}
	
	private static void markSent()
	{
		lastSent = new DateTime().getMillis() / 1000;
		if (intervalSeconds >= 2)
			scheduleSend();
	}

}
