/*
 * Loads WorkItem rows from the workitems table of the extra database into an ArrayList. A row is
 * skipped when WorkItem.fromCursor returns null. The constructors pick a query: top-level rows
 * with parent_id 0, optionally only visible ones, or the children of one parent. Constructors that
 * open the database themselves close it afterwards, while the one taking an SQLiteDatabase leaves
 * it open. When no database is available, the list stays empty.
 */
package sollerix.lib.signs.work;

import sollerix.lib.database.DatabaseManager;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class WorkItemList extends ArrayList<WorkItem> {
    /**
     * Defaults to visible top-level rows only.
     */
    public WorkItemList() {
        this(true);
    }

    /**
     * Loads nothing; the int parameter only sets it apart from the loading constructors, and
     * createEmpty uses it.
     */
    private WorkItemList(int x) {
    }

    public WorkItemList(boolean p_topLevel) {
        SQLiteDatabase db = DatabaseManager.getExtraWritable();

        if (db != null) {
            loadTopLevel(db, p_topLevel);
            db.close();
        }
    }

    public WorkItemList(long p_parentId) {
        SQLiteDatabase db = DatabaseManager.getExtraWritable();

        if (db != null) {
            loadByParent(p_parentId, db);
            db.close();
        }
    }

    /**
     * Uses the caller's open database and neither opens nor closes it, so several lists can be
     * loaded on one connection.
     */
    public WorkItemList(long p_parentId, SQLiteDatabase p_db) {
        loadByParent(p_parentId, p_db);
    }

    public static WorkItemList createEmpty() {
        return new WorkItemList(0);
    }

    /**
     * Picks one project's rows by item_type. With p_project set, only type 2 is read, even if
     * p_wfs is also set. Otherwise p_wfs reads types above 50, and with neither flag set, types 3
     * to 50 are read. The returned list is empty when no database is available.
     */
    public static WorkItemList loadProjectItems(long p_projectId, boolean p_project, boolean p_wfs) {
        WorkItemList items = createEmpty();
        SQLiteDatabase db = DatabaseManager.getExtraWritable();

        if (db != null) {
            String sql = "select * from workitems where project_id = " + p_projectId + " and item_type";

            if (p_project) {
                sql += " = 2";
            } else if (p_wfs) {
                sql += " > 50";
            } else {
                sql += " > 2 and item_type < 51";
            }
            Cursor cursor = db.rawQuery(sql, null);

            while (cursor.moveToNext()) {
                WorkItem item = WorkItem.fromCursor(cursor);

                if (item != null) {
                    items.add(item);
                }
            }
            cursor.close();
            db.close();
        }
        return items;
    }

    private void loadByParent(long p_parentId, SQLiteDatabase p_db) {
        Cursor cursor = p_db.rawQuery("select * from workitems where parent_id = " + p_parentId, null);

        while (cursor.moveToNext()) {
            WorkItem item = WorkItem.fromCursor(cursor);

            if (item != null) {
                super.add(item);
            }
        }
        cursor.close();
    }

    private void loadTopLevel(SQLiteDatabase p_db, boolean p_visibleOnly) {
        // Only rows whose parent_id is 0 are loaded as top level; p_visibleOnly further restricts
        // them to visible = 1.
        String sql = "select * from workitems where parent_id = 0";
        Cursor cursor;

        if (p_visibleOnly) {
            sql += " and visible = 1";
        }
        cursor = p_db.rawQuery(sql, null);
        while (cursor.moveToNext()) {
            WorkItem item = WorkItem.fromCursor(cursor);

            if (item != null) {
                super.add(item);
            }
        }
        cursor.close();
    }
}
