package sollerix.lib.signs.work;

import sollerix.lib.R;
import sollerix.lib.tracking.TrackPoint;

/**
 * Work item type 52: an obstacle on the path.
 */
public class WorkItemType52 extends BasicWorkItem {

	public WorkItemType52(TrackPoint startPoint) {
		super(52, startPoint, R.string.work_item_52, 0);
	}

}
