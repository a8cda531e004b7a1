package sollerix.lib.signs.work;

import sollerix.lib.R;
import sollerix.lib.tracking.TrackPoint;

/**
 * Work item type 5: a retaining wall.
 */
public class WorkItemType5 extends BasicWorkItem {

	public WorkItemType5(TrackPoint startPoint) {
		super(5, startPoint, R.string.work_item_5, LENGTH | WIDTH | HEIGHT);
	}

}
