package sollerix.lib.signs.work;

import sollerix.lib.R;
import sollerix.lib.tracking.TrackPoint;

/**
 * Work item type 53: erosion of the path.
 */
public class WorkItemType53 extends BasicWorkItem {

	public WorkItemType53(TrackPoint startPoint) {
		super(53, startPoint, R.string.work_item_53, LENGTH | DEPTH);
	}

}
