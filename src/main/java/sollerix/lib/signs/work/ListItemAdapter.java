/*
 * Feeds a list widget from a ListItemCollection, showing each item's text in a row inflated from
 * list_item_simple_big. getCount, getItem and getView all index into the collection the caller
 * passed in, so changes to it are seen by the next calls. A ListItemHolder stored as the view tag
 * keeps the row's TextView and the position the row was built for. ListItemCollection instances
 * come only from create(), and addItem wraps an id and a text into a ListItem.
 */
package sollerix.lib.signs.work;

import sollerix.lib.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class ListItemAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    /**
     * Same instance the caller passed in, so later addItem calls change what getCount reports.
     */
    private ListItemCollection items;

    public ListItemAdapter(Context p_context, ListItemCollection p_items) {
        inflater = LayoutInflater.from(p_context);
        items = p_items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int p_i) {
        return items.get(p_i);
    }

    @Override
    public long getItemId(int p_i) {
        // The row position doubles as the id, so ids shift when items are inserted or removed; the
        // item's own id is available from ListItem.getId.
        return p_i;
    }

    @Override
    public View getView(int p_position, View p_view, ViewGroup p_viewGroup) {
        ListItemHolder holder = null;
        View v = p_view;

        // A recycled view is only reused when it was created for the same position
        if (v != null) {
            holder = (ListItemHolder) v.getTag();
            if (holder.position != p_position) {
                v = null;
            }
        }
        if (v == null) {
            v = inflater.inflate(R.layout.list_item_simple_big, null);
            holder = new ListItemHolder();
            holder.position = p_position;
            holder.textView = (TextView) v.findViewById(R.id.txtValue);
            v.setTag(holder);
        }

        // The text is set for fresh and reused rows alike, so a row shows the item at the current
        // position.
        ListItem item = items.get(p_position);
        holder.textView.setText(item.getText());
        return v;
    }

    private class ListItemHolder {
        TextView textView;
        int position;
    }

    public static class ListItem {
        private String text;
        private int id;

        ListItem(int p_id, String p_text) {
            id = p_id;
            text = p_text;
        }

        public int getId() {
            return id;
        }

        public String getText() {
            return text;
        }
    }

    /**
     * Plain ArrayList of ListItem with a private constructor, so instances come from create();
     * get, remove and size are the inherited ArrayList methods.
     */
    public static class ListItemCollection extends ArrayList<ListItem> {
        private ListItemCollection() {
        }

        public static ListItemCollection create() {
            return new ListItemCollection();
        }

        /**
         * Builds the item and appends it, returning it so the caller keeps a handle; duplicate ids
         * are neither checked nor rejected.
         */
        public ListItem addItem(int p_id, String p_text) {
            ListItem item = new ListItem(p_id, p_text);
            super.add(item);
            return item;
        }
    }
}
