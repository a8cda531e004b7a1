package sollerix.lib.signs.work;

import sollerix.lib.R;
import sollerix.lib.tracking.TrackPoint;

/**
 * Work item type 3: steps, with their count.
 */
public class WorkItemType3 extends BasicWorkItem {

	public WorkItemType3(TrackPoint startPoint) {
		super(3, startPoint, R.string.work_item_3, LENGTH | WIDTH | HEIGHT | SIZE | COUNT);
	}

}
