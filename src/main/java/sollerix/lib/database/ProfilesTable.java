/*
 * Defines the profiles table, whose only migration creates it at version 4 from the same statement
 * createTables uses for a fresh database.
 */
package sollerix.lib.database;

import sollerix.lib.db.base.TableBase;

public class ProfilesTable extends TableBase {

    public ProfilesTable() {
        super("profiles");
        addMigration(4, getCreateSql());
    }

    @Override
    public String getCreateSql() {
        return super.getCreatePrefix()
                + "profile_id NUMBER, "
                + "t_interval NUMBER, "
                + "d_interval NUMBER, "
                + "color NUMBER, "
                + "width NUMBER "
                + ");";
    }

}
