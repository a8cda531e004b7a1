/*
 * Shows past queries from a cursor as one-line rows, and gives the same query text back when the
 * adapter converts a row to a string, e.g. to fill a search field.
 */
package sollerix.lib.search;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

/**
 * Suggestions of earlier queries, over a cursor with the columns _id and query.
 */
public class FilterItem extends CursorAdapter {

    public FilterItem(Context context, Cursor cursor) {
        // Flags 0: the adapter neither requeries nor registers a content observer, so fresh data
        // needs a new cursor from the caller.
        super(context, cursor, 0);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ((TextView) view.findViewById(android.R.id.text1)).setText(convertToString(cursor));
    }

    @Override
    public CharSequence convertToString(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex("query"));
    }
}
