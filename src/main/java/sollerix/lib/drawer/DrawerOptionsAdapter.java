/*
 * Lists the DrawerOption entries of a DrawerOptions for a spinner, building each row as one
 * TextView with the option's icon to the left of its name. The adapter keeps a reference to the
 * options list and reads it on every call instead of copying it.
 */
package sollerix.lib.drawer;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Shows the choices of a drawer selector, each with its icon and name.
 */
public class DrawerOptionsAdapter extends BaseAdapter {

    private final Context context;
    private final DrawerOptions options;

    public DrawerOptionsAdapter(Context context, DrawerOptions options) {
        this.context = context;
        this.options = options;
    }

    @Override
    public int getCount() {
        return options.size();
    }

    @Override
    public Object getItem(int position) {
        // An out-of-range position gives null here instead of throwing; getItemId and getView have
        // no such check and need a valid position.
        return position >= 0 && position < options.size() ? options.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The item id is the option's own id, not its position in the list.
        return options.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        DrawerOption option = options.get(position);
        view.setText(option.nameRes);
        view.setTextColor(0xFF212121);
        view.setGravity(Gravity.CENTER_VERTICAL);
        // Rows are at least 48dp tall, with 8dp side padding and 16dp between the icon and the
        // text.
        view.setMinHeight(DrawerItem.dp(context, 48));
        view.setPadding(DrawerItem.dp(context, 8), 0, DrawerItem.dp(context, 8), 0);
        view.setCompoundDrawablePadding(DrawerItem.dp(context, 16));
        view.setCompoundDrawablesWithIntrinsicBounds(option.iconRes, 0, 0, 0);
        return view;
    }
}
