/*
 * Defines the regions table; it registers no migrations, so it is only built when createTables
 * runs on a fresh database.
 */
package sollerix.lib.database;

import sollerix.lib.db.base.TableBase;

public class RegionsTable extends TableBase {

    public RegionsTable() {
        super("regions");
    }

    @Override
    public String getCreateSql() {
        return super.getCreatePrefix()
                + "dbid NUMBER, "
                + "name_gr TEXT, "
                + "name_en TEXT, "
                + "region_gr NUMBER "
                + ");";
    }

}
