/*
 * Feeds drawer rows to a list view by passing each adapter call on to the DrawerItem at that
 * position, which supplies its id, view type, enabled state and view. The list is kept as given
 * and never changed here, so rows appear in list order.
 */
package sollerix.lib.drawer;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * The rows of the navigation drawer. The item id of a row is its action id, so a click handler can
 * run the action from getItemId(position).
 */
public class DrawerAdapter extends BaseAdapter {

    private final Context context;
    private final List<DrawerItem> items;
    private final boolean showIcons;

    public DrawerAdapter(Context context, List<DrawerItem> items, boolean showIcons) {
        this.context = context;
        this.items = items;
        this.showIcons = showIcons;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return items.get(position).getId();
    }

    @Override
    public int getViewTypeCount() {
        // One view type for each of the header, action and selector kinds, so getItemViewType
        // returns 0 to 2 and the list recycles rows only within the same kind.
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getViewType();
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Headers and selectors report themselves disabled, so the list has to ask isEnabled for
        // each row.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return items.get(position).isEnabled();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return items.get(position).getView(context, convertView, parent, showIcons);
    }
}
