package sollerix.lib.signs.work;

import sollerix.lib.R;
import sollerix.lib.tracking.TrackPoint;

/**
 * Work item type 4: a drainage channel.
 */
public class WorkItemType4 extends BasicWorkItem {

	public WorkItemType4(TrackPoint startPoint) {
		super(4, startPoint, R.string.work_item_4, LENGTH | WIDTH | DEPTH | SLOPE);
	}

}
