/*
 * Declares the footbridge work item: BasicWorkItem gets id 6, its title string and the LENGTH |
 * WIDTH | RAIL flags.
 */
package sollerix.lib.signs.work;

import sollerix.lib.R;
import sollerix.lib.tracking.TrackPoint;

/**
 * Work item type 6: a footbridge.
 */
public class WorkItemType6 extends BasicWorkItem {

	public WorkItemType6(TrackPoint startPoint) {
		super(6, startPoint, R.string.work_item_6, LENGTH | WIDTH | RAIL);
	}

}
