/*
 * Defines the sign_items table, whose create SQL is the shared _id prefix followed by the sign_id,
 * direction, two names, comment, icon, paths and sort_pos columns.
 */
package sollerix.lib.database;

import sollerix.lib.db.base.TableBase;

public class SignItemsTable extends TableBase {

    public SignItemsTable() {
        super("sign_items");
    }

    @Override
    public String getCreateSql() {
        // The last column has no trailing comma because ");" closes the statement right after it.
        return super.getCreatePrefix()
                + "sign_id NUMBER, "
                + "direction NUMBER, "
                + "name_nat TEXT, "
                + "name_en TEXT, "
                + "comment TEXT, "
                + "icon NUMBER, "
                + "paths TEXT, "
                + "sort_pos NUMBER "
                + ");";
    }

}
