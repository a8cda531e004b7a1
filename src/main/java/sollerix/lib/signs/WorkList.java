/*
 * Builds lists of Work objects from the works table in the extra database: loadAll returns every
 * row, loadSelected only rows with selected = 1. Each Work is created from its cursor row, so only
 * the works columns are read and children stay unloaded.
 */
package sollerix.lib.signs;

import sollerix.lib.database.DatabaseManager;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class WorkList extends ArrayList<Work> {

    public static String baseQuery = "select * from works";

    public static WorkList loadAll() {
        return query(baseQuery);
    }

    private static WorkList query(String qry) {
        WorkList res = new WorkList();

        SQLiteDatabase c = DatabaseManager.getExtraWritable();
        // If the database cannot be opened, an empty list is returned instead of null.
        if (c == null) return res;
        Cursor wks = c.rawQuery(qry, null);
        while (wks.moveToNext()) {
            Work w = new Work(wks);
            res.add(w);
        }
        wks.close();
        c.close();

        return res;
    }

    public static WorkList loadSelected() {
        return query(baseQuery + " where selected = 1");
    }

    /**
     * Private, so lists come only from the static loaders.
     */
    private WorkList() {
        super();
    }

}
