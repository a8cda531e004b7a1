package sollerix.lib.signs.work;

import sollerix.lib.R;
import sollerix.lib.tracking.TrackPoint;

/**
 * Work item type 13: a work site that groups other work items.
 */
public class WorkItemType13 extends BasicWorkItem {

	public WorkItemType13(TrackPoint startPoint) {
		super(13, startPoint, R.string.work_item_13, CONTAINER);
	}

}
