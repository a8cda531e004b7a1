/*
 * Main application database, named from the app config, that builds its list of tables the first
 * time it is asked for it and reuses that list afterwards.
 */
package sollerix.lib.database;

import sollerix.lib.Shared;
import sollerix.lib.db.base.DatabaseHelper;
import sollerix.lib.db.base.TableList;

public class MainDatabase extends DatabaseHelper {
    private TableList tables;

    /**
     * The private constructor leaves create() as the only way to get an instance.
     */
    private MainDatabase() {
        // Schema version 23; the version numbers used in the tables' migration steps have to stay
        // within it.
        super(Shared.AppConfig.getDatabaseFirst(), 23);
    }

    public static MainDatabase create() {
        return new MainDatabase();
    }

	@Override
	protected TableList getTables() {
        // Built once per instance, with the eleven tables registered in this fixed order.
        if (tables == null) {
            tables = new TableList();
            tables.add(new AdventureTable());
            tables.add(new TracksTable());
            tables.add(new TrackPointsTable());
            tables.add(new WpointsTable());
            tables.add(new ProfilesTable());
            tables.add(new PoisTable());
            tables.add(new PoiGroupTable());
            tables.add(new HtmlPoisTable());
            tables.add(new SearchTable());
            tables.add(new RoutesTable());
            tables.add(new RoutePointsTable());
        }

        return tables;
	}

}
