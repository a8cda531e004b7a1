/*
 * Keeps a checked flag and publishes it as the checked drawable state, so the state-list
 * background set at construction can draw the two looks. setChecked and toggle change the flag and
 * have the drawable state rebuilt.
 */
package sollerix.lib.controls;

import sollerix.lib.R;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageButton;

/**
 * An image button with a checked state, shown by its background (for example a running
 * recording or an open menu).
 */
public class StateButton extends ImageButton implements Checkable {

	private static final int[] CHECKED_STATE_SET = { android.R.attr.state_checked };

	private boolean checked;

	public StateButton(Context context) {
		super(context);
		init();
	}

	public StateButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public StateButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		setBackgroundResource(R.drawable.state_button_background);
	}

	@Override
	public void setChecked(boolean value) {
		// The drawable state is rebuilt only on a real change, so setting the same value again
		// costs no redraw.
		if (checked != value) {
			checked = value;
			refreshDrawableState();
		}
	}

	@Override
	public boolean isChecked() {
		return checked;
	}

	@Override
	public void toggle() {
		setChecked(!checked);
	}

	@Override
	public int[] onCreateDrawableState(int extraSpace) {
		// One extra slot is reserved so that mergeDrawableStates has room to add the checked
		// state.
		int[] state = super.onCreateDrawableState(extraSpace + 1);
		if (checked) {
			mergeDrawableStates(state, CHECKED_STATE_SET);
		}
		return state;
	}
}
