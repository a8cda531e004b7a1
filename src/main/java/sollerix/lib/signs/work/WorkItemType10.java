/*
 * Declares the fence work item: BasicWorkItem gets id 10, its title string and the LENGTH | HEIGHT
 * flags.
 */
package sollerix.lib.signs.work;

import sollerix.lib.R;
import sollerix.lib.tracking.TrackPoint;

/**
 * Work item type 10: a fence.
 */
public class WorkItemType10 extends BasicWorkItem {

	public WorkItemType10(TrackPoint startPoint) {
		super(10, startPoint, R.string.work_item_10, LENGTH | HEIGHT);
	}

}
