/*
 * Makes a clickable, centred tile whose text is the name of a site type or a region and whose top
 * compound drawable is its icon. Both setValue overloads feed the same show step, so a tile can be
 * switched between the two kinds at any time.
 */
package sollerix.lib.controls;

import sollerix.lib.R;
import sollerix.lib.sites.Region;
import sollerix.lib.sites.SiteType;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * A tile of the sites screen: the icon of a site type or region above its name.
 */
public class SiteButton extends TextView {

	public SiteButton(Context context) {
		super(context);
		init();
	}

	public SiteButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		int padding = (int) (8 * getResources().getDisplayMetrics().density);
		setPadding(padding, padding, padding, padding);
		setCompoundDrawablePadding(padding / 2);
		setGravity(Gravity.CENTER);
		setTextColor(0xFF212121);
		setMaxLines(2);
		setBackgroundResource(R.drawable.button_background_transparent);
		setClickable(true);
	}

	public void setValue(SiteType type) {
		show(type.getIcon(), type.getName());
	}

	public void setValue(Region region) {
		show(region.getIcon(), region.getName());
	}

	/**
	 * The icon keeps its intrinsic size, and a null icon leaves the tile with text only.
	 */
	private void show(Drawable icon, String name) {
		setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
		setText(name);
	}
}
