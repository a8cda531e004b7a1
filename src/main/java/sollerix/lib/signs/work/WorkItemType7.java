/*
 * Declares the handrail work item: BasicWorkItem gets id 7, its title string and the LENGTH |
 * HEIGHT flags.
 */
package sollerix.lib.signs.work;

import sollerix.lib.R;
import sollerix.lib.tracking.TrackPoint;

/**
 * Work item type 7: a handrail.
 */
public class WorkItemType7 extends BasicWorkItem {

	public WorkItemType7(TrackPoint startPoint) {
		super(7, startPoint, R.string.work_item_7, LENGTH | HEIGHT);
	}

}
