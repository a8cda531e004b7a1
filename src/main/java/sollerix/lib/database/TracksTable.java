/*
 * Defines the tracks table of per-track summary values (point count, speeds, distances, altitudes)
 * and display flags. Migrations at versions 8, 18 and 20 add favorite, color_style and project_id
 * to older databases, each set to 0 for existing rows.
 */
package sollerix.lib.database;

import sollerix.lib.db.base.TableBase;

public class TracksTable extends TableBase {

    public TracksTable() {
        super("tracks");
        addMigration(8, "alter table tracks add column favorite NUMBER");
        addMigration(8, "update tracks set favorite = 0 where favorite IS NULL");
        addMigration(18, "alter table tracks add column color_style NUMBER");
        addMigration(18, "update tracks set color_style = 0 where color_style IS NULL");
        addMigration(20, "alter table tracks add column project_id NUMBER");
        // Without a where clause every row is set to 0; because the column was just added, this
        // only replaces NULLs, matching the guarded updates above.
        addMigration(20, "update tracks set project_id = 0");
    }

    @Override
    public String getCreateSql() {
        // Includes all three migrated columns at the end, so a fresh database starts at the latest
        // shape.
        return super.getCreatePrefix()
                + "name TEXT, "
                + "time NUMBER, "
                + "duration NUMBER, "
                + "adventure NUMBER, "
                + "act_type NUMBER, "
                + "adv_type NUMBER, "
                + "track_type_dif NUMBER, "
                + "points_count NUMBER, "
                + "route NUMBER, "
                + "speed NUMBER, "
                + "speed_max NUMBER, "
                + "speed_min NUMBER, "
                + "distance NUMBER, "
                + "distance3d NUMBER, "
                + "alt_max NUMBER, "
                + "alt_min NUMBER, "
                + "alt_asc NUMBER, "
                + "alt_desc NUMBER, "
                + "color NUMBER, "
                + "width NUMBER, "
                + "visible NUMBER, "
                + "checked NUMBER, "
                + "closed NUMBER, "
                + "favorite NUMBER, "
                + "color_style NUMBER, "
                + "project_id NUMBER "
                + ");";
    }

}
