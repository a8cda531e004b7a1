/*
 * Holds the last known receiver figures from three sources (position fixes, NMEA fixes and
 * satellite status) and rebuilds the whole single-line text from all of them after each update.
 * Each setter overwrites only the fields its source carries, so values from one source stay shown
 * until another replaces them.
 */
package sollerix.lib.controls;

import sollerix.lib.R;
import sollerix.lib.gps.GpsManager;
import sollerix.lib.gps.GpsStatus;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.TrackingData;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The status row that shows the receiver's state: satellites used and seen, fix type, dilution of
 * precision and the accuracy of the last position.
 */
public class StatusGpsInfo extends TextView {

	private int satellites;
	private int satellitesUsed;
	private int fixType;
	private double pdop;
	private double hdop;
	/**
	 * -1 marks that no accuracy is known, and refresh then leaves the accuracy part out.
	 */
	private float accuracy = -1;

	public StatusGpsInfo(Context context) {
		super(context);
		init();
	}

	public StatusGpsInfo(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public StatusGpsInfo(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		setSingleLine(true);
		setTextColor(0xFF212121);
		int padding = (int) (2 * getResources().getDisplayMetrics().density);
		setPadding(padding, padding, padding, padding);
		// Called here so the row shows zero counts and the no-fix text before any update arrives.
		refresh();
	}

	public void setStatus(TrackPoint point) {
		accuracy = point.hasAccuracy() ? point.getAccuracy() : -1;
		// A point stamped with the receiver's data carries its own counts.
		if (point.getSatellites() > 0) {
			satellites = point.getSatellites();
			satellitesUsed = point.getSatellitesUsed();
		}
		refresh();
	}

	public void setStatusNmea(GpsManager.GpsFix fix) {
		fixType = fix.fixType;
		pdop = fix.pdop;
		hdop = fix.hdop;
		// Used counts from NMEA replace those from the satellite status, so whichever source
		// arrived last is shown.
		satellitesUsed = fix.satellitesUsed;
		refresh();
	}

	public void setStatusSatellites(GpsStatus status) {
		satellites = status.getSatellites();
		satellitesUsed = status.getSatellitesUsed();
		refresh();
	}

	private void refresh() {
		Context context = getContext();
		StringBuilder text = new StringBuilder();
		text.append(context.getString(R.string.status_gps_satellites, satellitesUsed, satellites));
		text.append("   ");
		// NMEA fix types: 1 no fix, 2 two-dimensional, 3 three-dimensional.
		text.append(fixType >= 2 ? context.getString(R.string.status_gps_fix, fixType)
				: context.getString(R.string.status_gps_fix_none));
		// A pdop of 0, the starting value, hides the dilution part until an NMEA fix supplies one.
		if (pdop > 0) {
			text.append("   ").append(context.getString(R.string.status_gps_dop, pdop, hdop));
		}
		if (accuracy >= 0) {
			text.append("   ").append(context.getString(R.string.status_gps_accuracy,
					TrackingData.formatShortDistance(accuracy)));
		}
		setText(text);
	}
}
