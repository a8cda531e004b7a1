/*
 * Defines the workitems table: parent columns, a name, type codes at three levels, position with
 * alt, measurements such as length, width, height, depth and slope, visibility, comments,
 * project_id and photo.
 */
package sollerix.lib.database;

import sollerix.lib.db.base.TableBase;

public class WorkItemsTable extends TableBase {

    public WorkItemsTable() {
        super("workitems");
    }

    @Override
    public String getCreateSql() {
        // getCreatePrefix already opens the statement with "_id INTEGER PRIMARY KEY AUTOINCREMENT,
        // ", so the list starts directly with parent_id and ends without a comma before ");".
        return super.getCreatePrefix()
                + "parent_id NUMBER, "
                + "parent_size NUMBER, "
                + "name TEXT, "
                + "item_type NUMBER, "
                + "lat NUMBER, "
                + "lon NUMBER, "
                + "alt NUMBER, "
                + "length NUMBER, "
                + "width NUMBER, "
                + "height NUMBER, "
                + "depth NUMBER, "
                + "slope NUMBER, "
                + "size NUMBER, "
                + "rail NUMBER, "
                + "sub_type NUMBER, "
                + "third_type NUMBER, "
                + "visible NUMBER, "
                + "comments TEXT, "
                + "project_id NUMBER, "
                + "photo TEXT "
                + ");";
    }

}
