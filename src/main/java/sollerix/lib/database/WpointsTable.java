/*
 * Defines the wpoints table of named points with position, symbol, image and time, created at
 * version 4. Versions 8 and 20 add favorite and project_id, zero-filled for rows already present.
 */
package sollerix.lib.database;

import sollerix.lib.db.base.TableBase;

public class WpointsTable extends TableBase {

    public WpointsTable() {
        super("wpoints");
        addMigration(4, getCreateSql());
        addMigration(8, "alter table wpoints add column favorite NUMBER");
        // Sets every row, which at this point only replaces the NULLs left by the column added
        // just before.
        addMigration(8, "update wpoints set favorite = 0");
        addMigration(20, "alter table wpoints add column project_id NUMBER");
        addMigration(20, "update wpoints set project_id = 0");
    }

    @Override
    public String getCreateSql() {
        return super.getCreatePrefix()
                + "name TEXT, "
                + "comment TEXT, "
                + "lat NUMBER, "
                + "lon NUMBER, "
                + "alt NUMBER, "
                + "symbol NUMBER, "
                + "symbol_path TEXT, "
                + "image TEXT, "
                + "time NUMBER, "
                + "visible NUMBER, "
                + "checked NUMBER, "
                + "favorite NUMBER, "
                + "project_id NUMBER "
                + ");";
    }

}
