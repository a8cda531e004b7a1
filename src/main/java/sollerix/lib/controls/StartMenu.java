/*
 * Builds a vertical list of four fixed text rows at construction, each with an icon on its left
 * and a view id from the resources. A click on a row passes that id to whichever listener is
 * registered at the moment of the click. The first row's label comes from the app configuration,
 * and the other three are fixed.
 */
package sollerix.lib.controls;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The main entries of the start screen, one large row each; a tap reports the entry's id.
 */
public class StartMenu extends LinearLayout {

	public interface StartMenuListener {
		void onMenuItemSelected(int itemId);
	}

	private StartMenuListener listener;

	public StartMenu(Context context) {
		super(context);
		init();
	}

	public StartMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setOrientation(VERTICAL);
		AppBase app = AppBase.getInstance();
		// The app may name its own entry for adventures; otherwise sites apps list sites.
		int adventuresLabel = app.getStartStringId();
		// A start string id of 0 means the app names no entry, so the label falls back to the
		// sites or adventures text by app type.
		if (adventuresLabel == 0) {
			adventuresLabel = Shared.AppConfig.getAppType() == Shared.AppType.Sites ? R.string.menu_sites
					: R.string.menu_adventures;
		}
		addItem(R.id.action_adventures, app.getStartIcon(), adventuresLabel);
		addItem(R.id.action_pois, R.drawable.ic_poi_marker, R.string.menu_pois);
		addItem(R.id.action_maps, R.drawable.ic_menu_map, R.string.prefs_map);
		addItem(R.id.action_app_info, R.drawable.ic_start_info, R.string.menu_app_info);
	}

	private void addItem(final int id, int icon, int label) {
		int padding = (int) (16 * getResources().getDisplayMetrics().density);
		TextView item = new TextView(getContext());
		item.setId(id);
		item.setText(label);
		item.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		item.setTextColor(0xFF1B5E20);
		item.setGravity(Gravity.CENTER_VERTICAL);
		item.setPadding(padding, 0, padding, 0);
		item.setCompoundDrawablePadding(padding);
		item.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
		item.setBackgroundResource(R.drawable.button_background_transparent);
		item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener may be set after the rows exist; with none set, a click does
				// nothing.
				if (listener != null) {
					listener.onMenuItemSelected(id);
				}
			}
		});
		// Height 0 with weight 1 makes the four rows share the menu's height equally instead of
		// wrapping their text.
		addView(item, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
	}

	public void setOnStartMenuOnClickListener(StartMenuListener listener) {
		this.listener = listener;
	}
}
