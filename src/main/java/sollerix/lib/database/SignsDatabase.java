/*
 * Builds through create() only, since the constructor is private. It uses schema version 1 and
 * takes its file name from Shared.AppConfig.getDatabaseSecond().
 */
package sollerix.lib.database;

import sollerix.lib.Shared;
import sollerix.lib.db.base.DatabaseHelper;
import sollerix.lib.db.base.TableList;

/**
 * The second database (Shared.AppConfig.getDatabaseSecond()) of apps that support signs: works,
 * their signs and work items.
 */
public class SignsDatabase extends DatabaseHelper {

    private TableList tables;

    private SignsDatabase() {
        super(Shared.AppConfig.getDatabaseSecond(), 1);
    }

    public static SignsDatabase create() {
        return new SignsDatabase();
    }

    @Override
    protected TableList getTables() {
        // The list is built on the first call and cached, so every later call returns the same
        // instance in the same order: works, signs, sign_items, sign_paths, workitems.
        if (tables == null) {
            tables = new TableList();
            tables.add(new WorksTable());
            tables.add(new SignsTable());
            tables.add(new SignItemsTable());
            tables.add(new SignPathsTable());
            tables.add(new WorkItemsTable());
        }
        return tables;
    }

}
