/*
 * Defines the poi_group table for point-of-interest groups, with a key, names in three languages
 * and an icon. A version 11 migration creates it.
 */
package sollerix.lib.database;

import sollerix.lib.db.base.TableBase;

public class PoiGroupTable extends TableBase {
    public PoiGroupTable() {
        super("poi_group");

        super.addMigration(11, this.getCreateSql());
    }

    @Override
    public String getCreateSql() {
        return super.getCreatePrefix()
                + "group_key TEXT, "
                + "name_gr TEXT, "
                + "name_en TEXT, "
                + "name_fr TEXT, "
                + "icon TEXT "
                + ");";
    }
}
