/*
 * Defines the routes table, holding per-route data such as endpoints, display settings and a
 * bounding box in max/min lat and lng columns. A version-10 migration creates it.
 */
package sollerix.lib.database;

import sollerix.lib.db.base.TableBase;

public class RoutesTable extends TableBase {

    public RoutesTable() {
        super("routes");
        addMigration(10, getCreateSql());
    }

    @Override
    public String getCreateSql() {
        // No migration alters this table, so this statement is its whole schema whether it comes
        // from createTables or from the version-10 migration.
        return super.getCreatePrefix()
                + "name TEXT, "
                + "time NUMBER, "
                + "duration NUMBER, "
                + "length NUMBER, "
                + "route_type NUMBER, "
                + "from_lat NUMBER, "
                + "from_lng NUMBER, "
                + "to_lat NUMBER, "
                + "to_lng NUMBER, "
                + "color NUMBER, "
                + "ele_limit NUMBER, "
                + "avoid_tolls NUMBER, "
                + "width NUMBER, "
                + "visible NUMBER, "
                + "checked NUMBER, "
                + "favorite NUMBER, "
                + "max_lat NUMBER, "
                + "min_lat NUMBER, "
                + "max_lng NUMBER, "
                + "min_lng NUMBER "
                + ");";
    }

}
