package sollerix.lib.signs.work;

import sollerix.lib.R;
import sollerix.lib.tracking.TrackPoint;

/**
 * Work item type 51: damage to the path.
 */
public class WorkItemType51 extends BasicWorkItem {

	public WorkItemType51(TrackPoint startPoint) {
		super(51, startPoint, R.string.work_item_51, LENGTH);
	}

}
