/*
 * The sign post work type, built with code 2, whose top list has five entries with ids 0 to 4.
 * Subtype values 3 and 4 match the ids of the labeling and nature entries, and the subtype decides
 * whether a second list appears, whether a size field shows and which sign type number is
 * reported.
 */
package sollerix.lib.signs.work;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.tracking.TrackPoint;

import android.content.Context;

public class SignPostWorkItem extends WorkItem
{
	public SignPostWorkItem(TrackPoint startPoint)
	{
		super(2, startPoint);

		Context context = AppBase.getAppContext();

		ListItemAdapter.ListItemCollection options = ListItemAdapter.ListItemCollection.create();

		options.addItem(0, context.getString(R.string.label_sign_network));
		options.addItem(1, context.getString(R.string.label_sign_areal));
		options.addItem(2, context.getString(R.string.label_sign_route));
		options.addItem(3, context.getString(R.string.label_sign_labeling));
		options.addItem(4, context.getString(R.string.label_sign_nature));

		super.typeAdapter = new ListItemAdapter(context, options);
	}

	@Override
	public int getTypeCode() {
		return R.string.sign_add_sign;
	}

	@Override
	public ListItemAdapter getSubTypeAdapter(Context context)
	{
		// The sub-list is built only when missing or empty and is kept while it has entries.
		// Subtype 3 gives five labeling entries, subtype 4 gives seven nature entries and any
		// other subtype clears it; the returned value then comes from the base implementation.
		if (subTypeAdapter == null || subTypeAdapter.getCount() == 0)
		{
			if (super.getSubType() == 3)
			{
				subTypeAdapter = new ListItemAdapter(context, ListItemAdapter.ListItemCollection.create());

				ListItemAdapter.ListItemCollection options = ListItemAdapter.ListItemCollection.create();

				options.addItem(0, context.getString(R.string.label_sign_labeling_exposed_portion));
				options.addItem(1, context.getString(R.string.label_sign_labeling_high_slope));
				options.addItem(2, context.getString(R.string.label_sign_labeling_loose_soil));
				options.addItem(3, context.getString(R.string.label_sign_labeling_stone_falls));
				options.addItem(4, context.getString(R.string.label_sign_labeling_via_ferrata));

				subTypeAdapter = new ListItemAdapter(context, options);
			}
			else if (super.getSubType() == 4)
			{
				subTypeAdapter = new ListItemAdapter(context, ListItemAdapter.ListItemCollection.create());

				ListItemAdapter.ListItemCollection options = ListItemAdapter.ListItemCollection.create();

				options.addItem(0, context.getString(R.string.label_sign_nature_vegetation));
				options.addItem(1, context.getString(R.string.label_sign_nature_flora));
				options.addItem(2, context.getString(R.string.label_sign_nature_fauna));
				options.addItem(3, context.getString(R.string.label_sign_nature_geology));
				options.addItem(4, context.getString(R.string.label_sign_nature_landscape));
				options.addItem(5, context.getString(R.string.label_sign_nature_architecture));
				options.addItem(6, context.getString(R.string.label_sign_nature_traditional_economy));

				subTypeAdapter = new ListItemAdapter(context, options);
			}
			else
				subTypeAdapter = null;
		}

		return super.getSubTypeAdapter(context);
	}

	@Override
	public boolean isAvailable() {
		return true;
	}

	@Override
	public int getTypeLabel() {
		return R.string.label_sign_post;
	}

	@Override
	public int getSignType() {
		// The sign type is the subtype plus 91, so subtype 0 gives 91 and subtype 4 gives 95.
		return super.getSubType() + 91;
	}

	@Override
	public boolean hasLength() {
		return false;
	}

	@Override
	public boolean hasWidth() {
		return false;
	}

	@Override
	public boolean hasHeight() {
		return false;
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
		// Only subtype 3, the labeling entry, shows a size field.
		return super.getSubType() == 3;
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
		// A second list exists only for subtypes 3 and 4, the same cases getSubTypeAdapter fills.
		int subType = super.getSubType();
		return subType == 3 || subType == 4;
	}

	@Override
	public int getThirdType() {
		return super.getThirdType();
	}

}
