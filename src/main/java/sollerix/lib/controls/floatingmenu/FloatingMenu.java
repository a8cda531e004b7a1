/*
 * Builds a vertical column of round image buttons above a round main button and adds it to the
 * activity's content frame when constructed. The main button toggles between expanded and
 * collapsed, and an item click collapses the menu before reporting the item id. The item setters
 * change only the stored Item fields. apply copies those fields onto the buttons once when an item
 * is added and again for every item on refresh().
 */
package sollerix.lib.controls.floatingmenu;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A round button floating at the bottom right of the screen that expands into a column of action
 * buttons. Item changes (visible, enabled, icon) are shown by refresh().
 */
public class FloatingMenu {

	public interface Listener {
		/** The menu has just expanded. */
		void onExpand();

		void onItemClick(int itemId);
	}

	private static class Item {
		final int id;
		int icon;
		boolean visible;
		boolean enabled = true;
		ImageButton button;

		Item(int id, int icon, boolean visible) {
			this.id = id;
			this.icon = icon;
			this.visible = visible;
		}
	}

	private final Activity activity;
	private final ArrayList<Item> items = new ArrayList<Item>();
	private final LinearLayout layout;
	private final LinearLayout itemsLayout;
	private Listener listener;
	/**
	 * True while the item column is shown; expand and collapse are the only places that change it.
	 */
	private boolean expanded;

	public FloatingMenu(Activity activity) {
		this.activity = activity;
		layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER_HORIZONTAL);

		itemsLayout = new LinearLayout(activity);
		itemsLayout.setOrientation(LinearLayout.VERTICAL);
		itemsLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		itemsLayout.setVisibility(View.GONE);
		layout.addView(itemsLayout);

		TextView mainButton = new TextView(activity);
		mainButton.setText("+");
		mainButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
		mainButton.setTextColor(0xFFFFFFFF);
		mainButton.setGravity(Gravity.CENTER);
		mainButton.setBackground(createCircle(0xFF1B5E20));
		mainButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// collapse returns false when the menu was folded, so one tap either folds it or
				// expands it.
				if (!collapse()) {
					expand();
				}
			}
		});
		int size = dp(56);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
		params.topMargin = dp(8);
		layout.addView(mainButton, params);

		// Above the bottom status rows of the map.
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.RIGHT);
		// The margins are in dp, converted to pixels by dp(): 16 from the right edge and 80 from
		// the bottom.
		layoutParams.setMargins(0, 0, dp(16), dp(80));
		((ViewGroup) activity.findViewById(android.R.id.content)).addView(layout, layoutParams);
	}

	private int dp(int value) {
		// Rounds to the nearest pixel: for example, 56 dp at density 1.5 gives 84.5, which is
		// truncated to 84.
		return (int) (value * activity.getResources().getDisplayMetrics().density + 0.5f);
	}

	private static GradientDrawable createCircle(int color) {
		GradientDrawable circle = new GradientDrawable();
		circle.setShape(GradientDrawable.OVAL);
		circle.setColor(color);
		// The stroke width of 2 is in raw pixels and is not converted by dp().
		circle.setStroke(2, 0xFF9E9E9E);
		return circle;
	}

	public void addItem(int id, int icon) {
		addItem(id, icon, true);
	}

	public void addItem(int id, int icon, boolean visible) {
		final Item item = new Item(id, icon, visible);
		item.button = new ImageButton(activity);
		item.button.setBackground(createCircle(0xFFFFFFFF));
		item.button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Collapsing first means the column is hidden before the listener acts on the
				// item.
				collapse();
				if (listener != null) {
					listener.onItemClick(item.id);
				}
			}
		});
		int size = dp(44);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
		params.topMargin = dp(8);
		itemsLayout.addView(item.button, params);
		items.add(item);
		// Applying here shows the new button with its initial icon, visibility and enabled state
		// without waiting for refresh().
		apply(item);
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	/**
	 * This is a linear search. With duplicate ids the first added item wins, and an unknown id
	 * makes the setters do nothing.
	 */
	private Item find(int id) {
		for (Item item : items) {
			if (item.id == id) {
				return item;
			}
		}
		return null;
	}

	public void setItemVisible(int id, boolean visible) {
		Item item = find(id);
		// Only the stored value changes here; the button follows on the next refresh().
		if (item != null) {
			item.visible = visible;
		}
	}

	public boolean isItemVisible(int id) {
		Item item = find(id);
		return item != null && item.visible;
	}

	public void setItemEnabled(int id, boolean enabled) {
		Item item = find(id);
		if (item != null) {
			item.enabled = enabled;
		}
	}

	public void setIcon(int id, int icon) {
		Item item = find(id);
		if (item != null) {
			item.icon = icon;
		}
	}

	/**
	 * Shows the items as they are now set.
	 */
	public void refresh() {
		for (Item item : items) {
			apply(item);
		}
	}

	private void apply(Item item) {
		item.button.setImageResource(item.icon);
		item.button.setVisibility(item.visible ? View.VISIBLE : View.GONE);
		item.button.setEnabled(item.enabled);
		// A disabled item stays visible but faded.
		item.button.setAlpha(item.enabled ? 1f : 0.4f);
	}

	private void expand() {
		expanded = true;
		itemsLayout.setVisibility(View.VISIBLE);
		if (listener != null) {
			// The listener hears of the expansion after the column is already visible.
			listener.onExpand();
		}
	}

	/**
	 * Folds the items away. Returns true when the menu was expanded.
	 */
	public boolean collapse() {
		if (!expanded) {
			return false;
		}
		expanded = false;
		itemsLayout.setVisibility(View.GONE);
		return true;
	}

	public void show() {
		layout.setVisibility(View.VISIBLE);
	}

	public void hide() {
		// Collapsing before hiding means the menu comes back folded on the next show().
		collapse();
		layout.setVisibility(View.GONE);
	}
}
