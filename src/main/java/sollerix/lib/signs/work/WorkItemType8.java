package sollerix.lib.signs.work;

import sollerix.lib.R;
import sollerix.lib.tracking.TrackPoint;

/**
 * Work item type 8: vegetation to clear.
 */
public class WorkItemType8 extends BasicWorkItem {

	public WorkItemType8(TrackPoint startPoint) {
		super(8, startPoint, R.string.work_item_8, LENGTH | WIDTH);
	}

}
