/*
 * Defines the sign_paths table, holding a path_number and a text path_sub after the shared _id
 * column.
 */
package sollerix.lib.database;

import sollerix.lib.db.base.TableBase;

public class SignPathsTable extends TableBase {

    public SignPathsTable() {
        super("sign_paths");
    }

    @Override
    public String getCreateSql() {
        return super.getCreatePrefix()
                + "path_number NUMBER, "
                + "path_sub TEXT "
                + ");";
    }

}
