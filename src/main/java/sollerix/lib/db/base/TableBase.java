package sollerix.lib.db.base;

import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * One table of a DatabaseHelper: the create SQL for a new file, and the migration steps that bring
 * an older file up to date, each keyed by the schema version that added it.
 */
public abstract class TableBase {

    private final String tableName;
    private final List<Migration> migrations = new ArrayList<Migration>();

    public TableBase(String tableName) {
        this.tableName = tableName;
    }

    public abstract String getCreateSql();

    protected String getCreatePrefix() {
        return getCreatePrefix(tableName);
    }

    protected String getCreatePrefix(String tableName) {
        return "create table " + tableName + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, ";
    }

    protected void addMigration(int version, String sql) {
        migrations.add(new Migration(version, sql));
    }

    /**
     * The steps added after oldVersion, in the order they were registered.
     */
    public Iterable<Migration> getMigrations(int oldVersion) {
        List<Migration> result = new ArrayList<Migration>();
        for (Migration migration : migrations) {
            if (migration.getVersion() > oldVersion) {
                result.add(migration);
            }
        }
        return result;
    }

    public void onCreate(SQLiteDatabase db) {
    }
}
