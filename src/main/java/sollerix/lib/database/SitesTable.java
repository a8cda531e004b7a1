/*
 * Defines the sites table, whose text columns mostly come in gr and en pairs. Its migrations add
 * columns in two steps, at version 2 and version 3, and each added column is then filled with an
 * empty string. The create statement already contains all of them, so a fresh database skips those
 * steps.
 */
package sollerix.lib.database;

import sollerix.lib.db.base.TableBase;

public class SitesTable extends TableBase {

    public SitesTable() {
        super("sites");
        // No create migration is registered here, so these alters act on a sites table that
        // createTables built earlier.
        addMigration(2, "alter table sites add column poi_type TEXT");
        // No where clause is needed: the column was just added, so every existing row holds NULL
        // and all of them get an empty string.
        addMigration(2, "update sites set poi_type = ''");
        addMigration(2, "alter table sites add column town_gr TEXT");
        addMigration(2, "update sites set town_gr = ''");
        addMigration(2, "alter table sites add column town_en TEXT");
        addMigration(2, "update sites set town_en = ''");
        addMigration(2, "alter table sites add column tel_gr TEXT");
        addMigration(2, "update sites set tel_gr = ''");
        addMigration(2, "alter table sites add column tel_en TEXT");
        addMigration(2, "update sites set tel_en = ''");
        addMigration(2, "alter table sites add column address_gr TEXT");
        addMigration(2, "update sites set address_gr = ''");
        addMigration(2, "alter table sites add column address_en TEXT");
        addMigration(2, "update sites set address_en = ''");
        // Version 3 repeats the same add-then-fill pattern; each update relies on the alter just
        // before it having created its column.
        addMigration(3, "alter table sites add column firm TEXT");
        addMigration(3, "update sites set firm = ''");
        addMigration(3, "alter table sites add column terrain_gr TEXT");
        addMigration(3, "update sites set terrain_gr = ''");
        addMigration(3, "alter table sites add column terrain_en TEXT");
        addMigration(3, "update sites set terrain_en = ''");
        addMigration(3, "alter table sites add column info_gr TEXT");
        addMigration(3, "update sites set info_gr = ''");
        addMigration(3, "alter table sites add column info_en TEXT");
        addMigration(3, "update sites set info_en = ''");
        addMigration(3, "alter table sites add column access_gr TEXT");
        addMigration(3, "update sites set access_gr = ''");
        addMigration(3, "alter table sites add column access_en TEXT");
        addMigration(3, "update sites set access_en = ''");
    }

    @Override
    public String getCreateSql() {
        // Fresh databases get every column from this one statement, including the fourteen that
        // older databases only gain through the version 2 and 3 migrations, seven in each.
        return super.getCreatePrefix()
                + "dbid NUMBER, "
                + "region_id NUMBER, "
                + "sub_type TEXT, "
                + "poi_type TEXT, "
                + "name_gr TEXT, "
                + "name_en TEXT, "
                + "region_gr TEXT, "
                + "region_en TEXT, "
                + "lat NUMBER, "
                + "lng NUMBER, "
                + "html_gr TEXT, "
                + "html_en TEXT, "
                + "elevation NUMBER, "
                + "title_gr TEXT, "
                + "title_en TEXT, "
                + "desc_gr TEXT, "
                + "desc_en TEXT, "
                + "level NUMBER, "
                + "page_gr TEXT, "
                + "page_en TEXT, "
                + "photos TEXT, "
                + "url_gr TEXT, "
                + "url_en TEXT, "
                + "favorite NUMBER, "
                + "town_gr TEXT, "
                + "town_en TEXT, "
                + "tel_gr TEXT, "
                + "tel_en TEXT, "
                + "address_gr TEXT, "
                + "address_en TEXT, "
                + "firm TEXT, "
                + "terrain_gr TEXT, "
                + "terrain_en TEXT, "
                + "info_gr TEXT, "
                + "info_en TEXT, "
                + "access_gr TEXT, "
                + "access_en TEXT "
                + ");";
    }

}
