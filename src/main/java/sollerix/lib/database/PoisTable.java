/*
 * Defines the pois table through its full create statement plus versioned migrations that add
 * columns to databases built from older schemas. Each added column is followed by an update that
 * fills existing rows, so older rows read a defined value instead of NULL.
 */
package sollerix.lib.database;

import sollerix.lib.db.base.TableBase;

public class PoisTable extends TableBase {

    public PoisTable() {
        super("pois");
        // Registers the complete create statement as the migration for version 4, so an upgrade
        // can create the table through the same path as the other migrations.
        addMigration(4, getCreateSql());
        addMigration(6, "alter table pois add column hasinfo NUMBER");
        // The where clause limits the backfill to rows left NULL by the column just added, keeping
        // any values already present.
        addMigration(6, "update pois set hasinfo = 0 where hasinfo IS NULL");
        addMigration(8, "alter table pois add column favorite NUMBER");
        addMigration(8, "update pois set favorite = 0 where favorite IS NULL");
        addMigration(8, "alter table pois add column tn_id TEXT");
        addMigration(8, "update pois set tn_id = '' where tn_id IS NULL");
        addMigration(11, "alter table pois add column group_id TEXT");
        addMigration(11, "update pois set group_id = '' where group_id IS NULL");
        addMigration(13, "alter table pois add column name_fr TEXT");
        addMigration(13, "update pois set name_fr = '' where name_fr IS NULL");
        addMigration(13, "alter table pois add column name_fr_fap TEXT");
        addMigration(13, "update pois set name_fr_fap = '' where name_fr_fap IS NULL");
        addMigration(13, "alter table pois add column name_de TEXT");
        addMigration(13, "update pois set name_de = '' where name_de IS NULL");
        addMigration(13, "alter table pois add column name_de_fap TEXT");
        addMigration(13, "update pois set name_de_fap = '' where name_de_fap IS NULL");
        addMigration(14, "alter table pois add column app_type NUMBER");
        // Unlike the other numeric backfills, app_type defaults to 1: a row stored before version
        // 14 reads app_type 1 after the upgrade.
        addMigration(14, "update pois set app_type = 1 where app_type IS NULL");
        addMigration(15, "alter table pois add column area TEXT");
        addMigration(15, "update pois set area = '' where area IS NULL");
        addMigration(16, "alter table pois add column is_sign NUMBER");
        addMigration(16, "update pois set is_sign = 0 where is_sign IS NULL");
    }

    @Override
    public String getCreateSql() {
        return super.getCreatePrefix()
                + "app_id TEXT, "
                + "poi_type TEXT, "
                + "name_gr TEXT, "
                + "name_gr_cap TEXT, "
                + "name_en TEXT, "
                + "name_en_cap TEXT, "
                + "name_fr TEXT, "
                + "name_fr_fap TEXT, "
                + "name_de TEXT, "
                + "name_de_fap TEXT, "
                + "lat NUMBER, "
                + "lon NUMBER, "
                + "level NUMBER, "
                + "hasinfo NUMBER, "
                + "favorite NUMBER, "
                + "tn_id TEXT, "
                + "group_id TEXT, "
                + "app_type NUMBER, "
                + "area TEXT, "
                + "is_sign NUMBER "
                + ");";
    }

}
