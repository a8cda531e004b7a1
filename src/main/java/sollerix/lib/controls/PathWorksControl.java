package sollerix.lib.controls;

import sollerix.lib.R;
import sollerix.lib.settings.Preferences;
import sollerix.lib.signs.work.WorkDistanceTracker;
import sollerix.lib.tracking.TrackingData;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * Shown while path works are recorded: the distance walked since the last sign mark against the
 * reminder interval, refreshed while the control is on screen. Hidden until the map shows it.
 */
public class PathWorksControl extends TextView {

	private static final long REFRESH_INTERVAL = 2000;

	private final Runnable refresher = new Runnable() {
		@Override
		public void run() {
			refresh();
			if (isShown()) {
				postDelayed(this, REFRESH_INTERVAL);
			}
		}
	};

	public PathWorksControl(Context context) {
		super(context);
		init();
	}

	public PathWorksControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public PathWorksControl(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		setTextColor(0xFFFFFFFF);
		setBackgroundColor(0xCC1B5E20);
		int padding = (int) (6 * getResources().getDisplayMetrics().density);
		setPadding(padding, padding, padding, padding);
		setVisibility(View.GONE);
	}

	/**
	 * Starts the count from here: the distance to the next mark is measured anew.
	 */
	public void reset() {
		WorkDistanceTracker.resetDistance();
		refresh();
	}

	private void refresh() {
		setText(getContext().getString(R.string.path_works_next_mark,
				TrackingData.formatShortDistance(WorkDistanceTracker.getDistance()),
				TrackingData.formatShortDistance(Preferences.getInstance().getSignReminderInterval())));
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		removeCallbacks(refresher);
		if (isShown()) {
			post(refresher);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		removeCallbacks(refresher);
		super.onDetachedFromWindow();
	}
}
