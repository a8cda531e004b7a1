/*
 * Keeps the past queries of one search type, loaded from the "search" table at construction and
 * held sorted in memory. suggest turns the stored queries that start with a filter into a
 * two-column MatrixCursor wrapped in a FilterItem. addQuery lowercases a query and records it as
 * the last one; when it is new and non-empty, it also stores it in the list and the table.
 */
package sollerix.lib.search;

import sollerix.lib.database.DatabaseManager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class SearchHistory {

    /**
     * This instance loads and writes only rows whose search_type equals this value.
     */
    private String searchType;
    private String lastQuery = "";
    private ArrayList<String> queries;
    /**
     * Captured once, so all lowercasing uses the default locale at construction time.
     */
    private Locale locale;

    public SearchHistory(String searchType) {
        this.searchType = searchType;
        locale = Locale.getDefault();

        // data
        queries = loadQueries();

        // sort
        Collections.sort(queries, new StringComparator());
    }

    /**
     * Deletes rows of every search type. The in-memory lists of existing instances are left
     * unchanged.
     */
    public static void clearAll() {
        SQLiteDatabase db = DatabaseManager.getMainWritable();
        db.execSQL("delete from search");
        db.close();
    }

    public FilterItem suggest(Context context, String filter) {

        String[] columns = new String[]{"_id", "query"};
        FilterItem result = null;
        MatrixCursor cursor;

        // Null becomes empty, and an empty filter matches every query because startsWith("") is
        // true.
        filter = filter == null ? "" : filter;
        filter = filter.toLowerCase(locale);

        cursor = new MatrixCursor(columns);
        for (int i = 0; i < queries.size(); i++) {
            String item = queries.get(i);
            if (item.startsWith(filter)) {
                // The _id is the position in the sorted list, so ids skip values when earlier
                // queries do not match; a match at index 3 gets id 3.
                cursor.addRow(new Object[]{i, item});
            }
        }

        result = new FilterItem(context, cursor);
        return result;
    }

    public String addQuery(String query) {
        query = query == null ? "" : query;
        query = query.toLowerCase(locale);
        // Set before the duplicate and empty checks, so getLastQuery returns even a repeated or
        // empty query.
        lastQuery = query;

        // already exists ?
        for (String iter : queries) {
            if (iter.equals(query)) {
                return query;
            }
        }

        // Empty queries are never stored. Re-sorting after each add keeps suggest's output in
        // order.
        if (query.length() > 0) {
            // add it to the list (sorted)
            queries.add(query);
            Collections.sort(queries, new StringComparator());

            // add it to database
            SQLiteDatabase db = DatabaseManager.getMainWritable();
            ContentValues values = new ContentValues();
            values.put("search_type", searchType);
            values.put("search_value", query);
            db.insert("search", null, values);
            db.close();
        }

        return query;
    }

    public String getLastQuery() {
        return lastQuery;
    }

    public ArrayList<String> loadQueries() {
        ArrayList<String> result = new ArrayList<>();
        SQLiteDatabase db = DatabaseManager.getMainReadable();
        String query = "select search_value from search where search_type = ?";
        Cursor cursor;
        // String.valueOf passes a null type as the text "null".
        cursor = db.rawQuery(query, new String[]{String.valueOf(searchType)});
        while (cursor.moveToNext()) {
            result.add(cursor.getString(0));
        }
        cursor.close();
        db.close();
        return result;
    }

    /**
     * Helpers
     */

    private class StringComparator implements Comparator {
        /**
         * Plain String.compareTo, so the order follows UTF-16 code units with no locale collation.
         */
        public int compareStrings(String o1, String o2) {
            return o1.compareTo(o2);
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareStrings((String) o1, (String) o2);
        }

    }
}
