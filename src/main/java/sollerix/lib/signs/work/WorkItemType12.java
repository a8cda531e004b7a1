package sollerix.lib.signs.work;

import sollerix.lib.R;
import sollerix.lib.tracking.TrackPoint;

/**
 * Work item type 12: a rest area, with its number of places.
 */
public class WorkItemType12 extends BasicWorkItem {

	public WorkItemType12(TrackPoint startPoint) {
		super(12, startPoint, R.string.work_item_12, SIZE | COUNT);
	}

}
