/*
 * Defines the htmlpois table that holds the HTML entries. A version 5 migration creates it from
 * the full create SQL, and version 12 adds poi_id and fills its NULLs with empty strings.
 */
package sollerix.lib.database;

import sollerix.lib.db.base.TableBase;

public class HtmlPoisTable extends TableBase {
    public HtmlPoisTable() {
        super("htmlpois");

        super.addMigration(5, this.getCreateSql());
        super.addMigration(12,"alter table htmlpois add column poi_id TEXT");
        super.addMigration(12, "update htmlpois set poi_id = '' where poi_id IS NULL");
    }

    @Override
    public String getCreateSql() {
        return super.getCreatePrefix()
                + "app_id TEXT, "
                + "name_local TEXT, "
                + "name_en TEXT, "
                + "lat NUMBER, "
                + "lon NUMBER, "
                + "poi_id TEXT "
                + ");";
    }

}
