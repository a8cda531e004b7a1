package sollerix.lib.signs.work;

import sollerix.lib.R;
import sollerix.lib.tracking.TrackPoint;

/**
 * Work item type 11: a paved section.
 */
public class WorkItemType11 extends BasicWorkItem {

	public WorkItemType11(TrackPoint startPoint) {
		super(11, startPoint, R.string.work_item_11, LENGTH | WIDTH | SLOPE);
	}

}
