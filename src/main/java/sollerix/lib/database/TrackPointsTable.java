/*
 * Defines the trackpoints table of positions, motion and accuracy values per track_id, plus seven
 * generic numeric columns p_a to p_g. Migrations at versions 19 and 22 add those columns and
 * zero-fill existing rows, and version 23 removes a separate trackpoints_temp table.
 */
package sollerix.lib.database;

import sollerix.lib.db.base.TableBase;

public class TrackPointsTable extends TableBase {

    public TrackPointsTable() {
        super("trackpoints");
        addMigration(19, "alter table trackpoints add column p_a NUMBER");
        addMigration(19, "update trackpoints set p_a = 0 where p_a IS NULL");
        addMigration(19, "alter table trackpoints add column p_b NUMBER");
        addMigration(19, "update trackpoints set p_b = 0 where p_b IS NULL");
        addMigration(19, "alter table trackpoints add column p_c NUMBER");
        addMigration(19, "update trackpoints set p_c = 0 where p_c IS NULL");
        addMigration(19, "alter table trackpoints add column p_d NUMBER");
        addMigration(19, "update trackpoints set p_d = 0 where p_d IS NULL");
        addMigration(19, "alter table trackpoints add column p_e NUMBER");
        addMigration(19, "update trackpoints set p_e = 0 where p_e IS NULL");
        addMigration(19, "alter table trackpoints add column p_f NUMBER");
        addMigration(19, "update trackpoints set p_f = 0 where p_f IS NULL");
        // p_g arrives at version 22, three versions after p_a to p_f, with the same NULL-to-zero
        // backfill.
        addMigration(22, "alter table trackpoints add column p_g NUMBER");
        addMigration(22, "update trackpoints set p_g = 0 where p_g IS NULL");
        // This migration targets another table, trackpoints_temp; "if exists" keeps it from
        // failing when that table was never made.
        addMigration(23, "drop table if exists trackpoints_temp");
    }

    @Override
    public String getCreateSql() {
        // Passes the table name explicitly to getCreatePrefix, while the other tables here call
        // the no-argument form.
        return super.getCreatePrefix("trackpoints")
                + "track_id NUMBER, "
                + "lat NUMBER, "
                + "lon NUMBER, "
                + "alt NUMBER, "
                + "bearing NUMBER, "
                + "speed NUMBER, "
                + "time NUMBER, "
                + "accuracy NUMBER, "
                + "pdop NUMBER, "
                + "p_a NUMBER, "
                + "p_b NUMBER, "
                + "p_c NUMBER, "
                + "p_d NUMBER, "
                + "p_e NUMBER, "
                + "p_f NUMBER, "
                + "p_g NUMBER "
                + ");";
    }

}
