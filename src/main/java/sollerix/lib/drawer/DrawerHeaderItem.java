/*
 * Draws a drawer section title as a bold, all-caps, 13sp text row in a fixed dark green, with 16dp
 * padding on three sides and 4dp below.
 */
package sollerix.lib.drawer;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A section title between groups of drawer rows.
 */
public class DrawerHeaderItem extends DrawerItem {

    private final int labelRes;

    public DrawerHeaderItem(int labelRes) {
        this.labelRes = labelRes;
    }

    @Override
    int getViewType() {
        return TYPE_HEADER;
    }

    @Override
    View getView(Context context, View convertView, ViewGroup parent, boolean showIcons) {
        // The list hands back only header views for header rows because view types are kept apart,
        // so a TextView check is enough.
        TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        view.setText(labelRes);
        view.setAllCaps(true);
        view.setTypeface(Typeface.DEFAULT_BOLD);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        view.setTextColor(0xFF1B5E20);
        // dp rounds to whole pixels: at density 2, 16 gives 32 px and 4 gives 8 px.
        view.setPadding(dp(context, 16), dp(context, 16), dp(context, 16), dp(context, 4));
        return view;
    }
}
