package sollerix.lib.signs.work;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.tracking.TrackPoint;

import android.content.Context;

/**
 * Work item type 1: a trail mark. Its sub type is where it is painted: 0 tree, 1 pole, 2 power
 * pole, 3 rock.
 */
public class WorkItemType1 extends BasicWorkItem {

	public WorkItemType1(TrackPoint startPoint) {
		super(1, startPoint, R.string.work_item_1, 0);

		Context context = AppBase.getAppContext();

		ListItemAdapter.ListItemCollection options = ListItemAdapter.ListItemCollection.create();

		options.addItem(0, context.getString(R.string.label_mark_on_tree));
		options.addItem(1, context.getString(R.string.label_mark_on_pole));
		options.addItem(2, context.getString(R.string.label_mark_on_pole_power));
		options.addItem(3, context.getString(R.string.label_mark_on_rock));

		super.typeAdapter = new ListItemAdapter(context, options);
	}

	@Override
	public int getTypeLabel() {
		return R.string.label_sign_where;
	}

}
