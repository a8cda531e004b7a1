/*
 * Turns an id, an icon resource and a label resource into a drawer row. getId returns the stored
 * id, and getView draws the row as a TextView.
 */
package sollerix.lib.drawer;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A clickable drawer row with an icon and a label; its id names the action it runs.
 */
public class DrawerActionItem extends DrawerItem {

    private final int id;
    private final int iconRes;
    private final int labelRes;

    public DrawerActionItem(int id, int iconRes, int labelRes) {
        this.id = id;
        this.iconRes = iconRes;
        this.labelRes = labelRes;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    int getViewType() {
        return TYPE_ACTION;
    }

    @Override
    View getView(Context context, View convertView, ViewGroup parent, boolean showIcons) {
        // A recycled TextView is refilled rather than rebuilt, and any other view, including null,
        // is replaced by a new one. Every property is set on each call, so a reused row keeps
        // nothing from the item it showed before.
        TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        view.setText(labelRes);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        view.setTextColor(0xFF212121);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setMinHeight(dp(context, 48));
        view.setPadding(dp(context, 16), 0, dp(context, 16), 0);
        view.setCompoundDrawablePadding(dp(context, 16));
        // With showIcons false, resource 0 clears the left drawable, which also removes an icon
        // left on a recycled row.
        view.setCompoundDrawablesWithIntrinsicBounds(showIcons ? iconRes : 0, 0, 0, 0);
        return view;
    }
}
