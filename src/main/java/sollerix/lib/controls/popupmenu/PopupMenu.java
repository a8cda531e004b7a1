package sollerix.lib.controls.popupmenu;

import sollerix.lib.controls.StateButton;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A list of map actions under its menu button, shown and hidden by the button. A plain item
 * closes the list and reports its id; a custom item is handed back for the caller to handle.
 */
public class PopupMenu extends LinearLayout {

	public interface OnMenuClickListener {
		void onMenuOpened();

		void onMenuItemClick(int itemId);
	}

	private StateButton button;
	private OnMenuClickListener listener;

	public PopupMenu(Context context) {
		super(context);
		init();
	}

	public PopupMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setOrientation(VERTICAL);
		setBackgroundColor(0xE6212121);
		setVisibility(View.GONE);
	}

	/**
	 * The button opens and closes the list, and shows as checked while the list is open.
	 */
	public void setButtonMenu(StateButton button) {
		this.button = button;
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isShowing()) {
					dismiss();
				} else {
					show();
				}
			}
		});
	}

	public void setOnClickListener(OnMenuClickListener listener) {
		this.listener = listener;
	}

	public void addItem(final int id, int icon, int label) {
		View item = addCustomItem(id, icon, label, true);
		item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if (listener != null) {
					listener.onMenuItemClick(id);
				}
			}
		});
	}

	/**
	 * Adds an item with the given id, visible or not, and returns its view.
	 */
	public View addCustomItem(int id, int icon, int label, boolean visible) {
		int padding = (int) (12 * getResources().getDisplayMetrics().density);
		TextView item = new TextView(getContext());
		item.setId(id);
		item.setText(label);
		item.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		item.setTextColor(0xFFFFFFFF);
		item.setGravity(Gravity.CENTER_VERTICAL);
		item.setMinHeight(padding * 4);
		item.setPadding(padding, 0, padding * 2, 0);
		item.setCompoundDrawablePadding(padding);
		item.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
		item.setClickable(true);
		item.setVisibility(visible ? View.VISIBLE : View.GONE);
		addView(item, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		return item;
	}

	public void setItemVisible(int id, boolean visible) {
		View item = findViewById(id);
		if (item != null) {
			item.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	public void show() {
		setVisibility(View.VISIBLE);
		if (button != null) {
			button.setChecked(true);
		}
		if (listener != null) {
			listener.onMenuOpened();
		}
	}

	public void dismiss() {
		setVisibility(View.GONE);
		if (button != null) {
			button.setChecked(false);
		}
	}

	public boolean isShowing() {
		return getVisibility() == View.VISIBLE;
	}
}
