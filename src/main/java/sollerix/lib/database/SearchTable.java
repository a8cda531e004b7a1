/*
 * Defines the search table of type and value text pairs, created at version 4 from the same
 * statement a fresh database uses.
 */
package sollerix.lib.database;

import sollerix.lib.db.base.TableBase;

public class SearchTable extends TableBase {

    public SearchTable() {
        super("search");
        addMigration(4, getCreateSql());
    }

    @Override
    public String getCreateSql() {
        return super.getCreatePrefix() +
                "search_type TEXT, " +
                "search_value TEXT " +
                ");";
    }

}
