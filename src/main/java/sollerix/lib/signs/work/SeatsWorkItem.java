/*
 * A work item type built with code 9 whose type list offers wood, stone and metal entries with ids
 * 0 to 2. It reports length, width, height and size fields but no depth, slope, rail or subtype,
 * and it is not a container.
 */
package sollerix.lib.signs.work;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.tracking.TrackPoint;

import android.content.Context;

public class SeatsWorkItem extends WorkItem
{
	public SeatsWorkItem(TrackPoint startPoint)
	{
		super(9, startPoint);

		Context context = AppBase.getAppContext();

		ListItemAdapter.ListItemCollection options = ListItemAdapter.ListItemCollection.create();

		options.addItem(0, context.getString(R.string.sign_type_wood));
		options.addItem(1, context.getString(R.string.sign_type_stone));
		options.addItem(2, context.getString(R.string.sign_type_metal_o));

		super.typeAdapter = new ListItemAdapter(context, options);
	}

	@Override
	public int getTypeCode() {
		return R.string.sign_add_work_seats;
	}

	@Override
	public boolean isAvailable() {
		return true;
	}

	@Override
	public boolean hasLength() {
		return true;
	}

	@Override
	public boolean hasWidth() {
		return true;
	}

	@Override
	public boolean hasHeight() {
		return true;
	}

	@Override
	public boolean hasDepth() {
		return false;
	}

	@Override
	public boolean hasSlope() {
		return false;
	}

	@Override
	public boolean hasSize() {
		return true;
	}

	@Override
	public boolean isContainer() {
		return false;
	}

	@Override
	public boolean hasRail() {
		return false;
	}

	@Override
	public boolean hasSubType() {
		return false;
	}

	/**
	 * For this type the distance field is labelled as a number.
	 */
	@Override
	public int getDistanceLabel() {
		return R.string.label_number;
	}
}
