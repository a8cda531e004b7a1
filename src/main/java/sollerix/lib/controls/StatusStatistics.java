package sollerix.lib.controls;

import sollerix.lib.R;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.TrackingData;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.Date;

/**
 * The status row with the movement at the last position: speed, altitude, bearing and the time
 * of the fix.
 */
public class StatusStatistics extends TextView {

	public StatusStatistics(Context context) {
		super(context);
		init();
	}

	public StatusStatistics(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public StatusStatistics(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		setSingleLine(true);
		setTextColor(0xFF212121);
		int padding = (int) (2 * getResources().getDisplayMetrics().density);
		setPadding(padding, padding, padding, padding);
	}

	/**
	 * @param speed
	 *            - the speed in m/s
	 */
	public void update(TrackPoint point, float speed) {
		Context context = getContext();
		StringBuilder text = new StringBuilder();
		text.append(context.getString(R.string.status_speed, toDisplaySpeed(speed), TrackingData.getSpeedUnit()));
		if (point.hasAltitude()) {
			text.append("   ").append(TrackingData.formatElevation(point.getAltitude()));
		}
		if (point.hasBearing()) {
			text.append("   ").append(context.getString(R.string.status_bearing, point.getBearing()));
		}
		if (point.getTime() > 0) {
			text.append("   ").append(DateFormat.getTimeFormat(context).format(new Date(point.getTime())));
		}
		setText(text);
	}

	/**
	 * m/s in the unit TrackingData.getSpeedUnit() names: distance per hour, or minutes per
	 * distance for the pace units.
	 */
	private static double toDisplaySpeed(float metersPerSecond) {
		double perHour = metersPerSecond * 3.6;
		if (TrackingData.getUnitType() != TrackingData.UnitType.Metric) {
			perHour /= 1.609344;
		}
		if (TrackingData.getSpeedUnit().startsWith("min")) {
			return perHour > 0 ? 60.0 / perHour : 0;
		}
		return perHour;
	}
}
