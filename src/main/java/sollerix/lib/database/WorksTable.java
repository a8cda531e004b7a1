/*
 * Defines the works table, which holds a name and comments, the created and closed values, and
 * selected and visible flags.
 */
package sollerix.lib.database;

import sollerix.lib.db.base.TableBase;

public class WorksTable extends TableBase {

    public WorksTable() {
        super("works");
    }

    @Override
    public String getCreateSql() {
        return super.getCreatePrefix()
                + "name TEXT, "
                + "comments TEXT, "
                + "created NUMBER, "
                + "closed NUMBER, "
                + "selected NUMBER, "
                + "visible NUMBER "
                + ");";
    }

}
