/*
 * Declares the temp database at schema version 1, holding only the trackpoints table. create
 * builds it in the default data directory and prepares the file immediately.
 */
package sollerix.lib.database;

import sollerix.lib.db.base.DatabaseHelper;
import sollerix.lib.db.base.TableList;

public class TempDatabase extends DatabaseHelper {

    private TableList tables;

    private TempDatabase() {
        super("temp", 1);
    }

    public static TempDatabase create() {
        return new TempDatabase();
    }

    @Override
    protected TableList getTables() {
        // Built on the first call, which can come from the DatabaseHelper constructor before this
        // constructor's body runs.
        if (tables == null) {
            tables = new TableList();
            tables.add(new TrackPointsTable());
        }
        return tables;
    }

}
