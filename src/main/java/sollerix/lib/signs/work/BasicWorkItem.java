/*
 * Implements the WorkItem queries from two constructor values: a string resource returned as the
 * type code, and a bit mask of the fields the item offers. Each has method tests one bit of that
 * mask. Every such item is available and has no sub type.
 */
package sollerix.lib.signs.work;

import sollerix.lib.R;
import sollerix.lib.tracking.TrackPoint;

/**
 * A work item type described by its label and the fields it offers. The numbered WorkItemType
 * classes pass these in.
 */
abstract class BasicWorkItem extends WorkItem {

	/**
	 * Each flag is its own power of two, so flags combine with OR: LENGTH | WIDTH | COUNT is 259,
	 * and has tests one bit at a time.
	 */
	static final int LENGTH = 1;
	static final int WIDTH = 2;
	static final int HEIGHT = 4;
	static final int DEPTH = 8;
	static final int SLOPE = 16;
	static final int SIZE = 32;
	static final int RAIL = 64;
	static final int CONTAINER = 128;
	/**
	 * The size field holds a count rather than a distance.
	 */
	static final int COUNT = 256;

	private int labelResId;
	private int fields;

	BasicWorkItem(int type, TrackPoint startPoint, int labelResId, int fields) {
		super(type, startPoint);
		this.labelResId = labelResId;
		this.fields = fields;
	}

	private boolean has(int field) {
		return (fields & field) != 0;
	}

	@Override
	public int getTypeCode() {
		return labelResId;
	}

	@Override
	public boolean isAvailable() {
		return true;
	}

	@Override
	public boolean hasLength() {
		return has(LENGTH);
	}

	@Override
	public boolean hasWidth() {
		return has(WIDTH);
	}

	@Override
	public boolean hasHeight() {
		return has(HEIGHT);
	}

	@Override
	public boolean hasDepth() {
		return has(DEPTH);
	}

	@Override
	public boolean hasSlope() {
		return has(SLOPE);
	}

	@Override
	public boolean hasSize() {
		return has(SIZE);
	}

	@Override
	public boolean hasRail() {
		return has(RAIL);
	}

	@Override
	public boolean isContainer() {
		return has(CONTAINER);
	}

	@Override
	public boolean hasSubType() {
		return false;
	}

	@Override
	public int getDistanceLabel() {
		// With the COUNT bit set, the size value is labelled as a number; otherwise the WorkItem
		// distance label applies.
		return has(COUNT) ? R.string.label_number : super.getDistanceLabel();
	}

}
