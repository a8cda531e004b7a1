/*
 * Declares the database file named by Shared.AppConfig.getAppTag() at schema version 3, holding
 * the regions and sites tables. Building an instance through create already opens and prepares the
 * file.
 */
package sollerix.lib.database;

import sollerix.lib.Shared;
import sollerix.lib.db.base.DatabaseHelper;
import sollerix.lib.db.base.TableList;

import android.content.Context;

public class PoiDatabase extends DatabaseHelper {

    private TableList tables;

    private PoiDatabase(Context context) {
        super(Shared.AppConfig.getAppTag(), 3);
    }

    public static PoiDatabase create(Context context) {
        return new PoiDatabase(context);
    }

    @Override
    protected TableList getTables() {
        // Built lazily because the DatabaseHelper constructor can call this before this class's
        // constructor body runs.
        if (tables == null) {
            tables = new TableList();
            tables.add(new RegionsTable());
            tables.add(new SitesTable());
        }

        return tables;
    }

}
