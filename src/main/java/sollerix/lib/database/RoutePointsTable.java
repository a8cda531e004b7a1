/*
 * Defines the routepoints table, whose rows carry a route_id with a position, speed and direction
 * id. A migration creates it at version 10, the same version as the routes table.
 */
package sollerix.lib.database;

import sollerix.lib.db.base.TableBase;

public class RoutePointsTable extends TableBase {

    public RoutePointsTable() {
        super("routepoints");
        addMigration(10, getCreateSql());
    }

    @Override
    public String getCreateSql() {
        return super.getCreatePrefix()
                + "route_id NUMBER, "
                + "lat NUMBER, "
                + "lng NUMBER, "
                + "alt NUMBER, "
                + "speed NUMBER, "
                + "direction_id NUMBER "
                + ");";
    }

}
