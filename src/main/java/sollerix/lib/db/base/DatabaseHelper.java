/*
 * Opens one SQLite file for a subclass and keeps its schema current. The constructor resolves the
 * path and calls prepare, which creates a missing file and reads the stored user version. Inside
 * one transaction, prepare then either builds every table from getTables or runs the tables'
 * migrations, and stores the helper's version. Connections from openReadOnly and openReadWrite
 * retry while the file is locked, and the caller closes them.
 */
package sollerix.lib.db.base;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;

import sollerix.lib.files.Storage;
import sollerix.lib.utils.FileUtils;

import java.io.File;

public abstract class DatabaseHelper {

    private final int version;
    private final String name;
    private String path;

    public DatabaseHelper(String name, int version) {
        this(Storage.getDataDirectory(), name, version);
    }

    /**
     * Touches the disk, and prepare may call the subclass's getTables before the subclass
     * constructor body runs.
     */
    public DatabaseHelper(String directory, String name, int version) {
        if (version < 1) {
            throw new IllegalArgumentException("Version must be >= 1, was " + version);
        }

        if (!directory.endsWith(File.separator)) {
            directory += File.separator;
        }

        this.name = name;
        this.version = version;

        prepare(directory + name);
    }

    /**
     * Always passes 0 to onMaintain, which does nothing unless overridden.
     */
    public void maintain() {
        long cleanDuration = 0;
        onMaintain(cleanDuration);
    }

    public void onMaintain(long cleanDuration) {
    }

    public synchronized SQLiteDatabase openReadOnly() {
        return open(SQLiteDatabase.OPEN_READONLY);
    }

    public synchronized SQLiteDatabase openReadWrite() {
        return open(SQLiteDatabase.OPEN_READWRITE);
    }

    /**
     * Returns null when no path is set, when opening fails with anything but a lock, or after ten
     * locked attempts 250 ms apart, about 2.5 s in all.
     */
    private synchronized SQLiteDatabase open(int open_mode) {
        SQLiteDatabase db = null;
        if (path != null) {
            // retry while the database is locked
            for (int i = 0; i < 10; i++) {
                try {
                    db = SQLiteDatabase.openDatabase(path, null, open_mode);
                    break;

                } catch (SQLiteDatabaseLockedException e) {
                    try { Thread.sleep(250); } catch (Exception ignored) { }
                } catch (Exception e) {
                    break;
                }
            }
        }
        return db;
    }

    private void prepare(String path) {

        // create file if not exists
        File file = new File(path);
        // mkdir makes only the last directory level, so its parent must already exist.
        file.getParentFile().mkdir(); // make sure db directory exists
        if (!file.exists()) {
            // database does not exists, create an empty database file
            SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.CREATE_IF_NECESSARY);
            db.close();

            FileUtils.setPermissions7(file);
        }

        this.path = file.getAbsolutePath();

        // create tables if needed
        SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);

        // getVersion reads SQLite's user_version, which is 0 in a file never versioned, so 0 marks
        // a fresh database.
        int oldVersion = db.getVersion();
        int newVersion = this.version;

        // Create or update; a newer database version is left untouched
        if (oldVersion != newVersion) {
            db.beginTransaction();
            try {
                if (oldVersion == 0) {
                    createTables(db);
                    db.setVersion(newVersion);
                } else if (oldVersion <= newVersion) {
                    // E.g. stored version 2 with helper version 3 runs upgradeTables(db, 2, 3) and
                    // then stores 3.
                    upgradeTables(db, oldVersion, newVersion);
                    db.setVersion(newVersion);
                }

                // If createTables throws, success is never marked, so endTransaction rolls back
                // and the stored version stays unchanged.
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }

        db.close();
    }

    protected abstract TableList getTables();

    /**
     * Runs each table's create statement and then its onCreate hook, in getTables order; a failure
     * here propagates.
     */
    public synchronized void createTables(SQLiteDatabase db) {
        TableList tables = getTables();
        for (TableBase table : tables) {
            db.execSQL(table.getCreateSql());
            table.onCreate(db);
        }
    }

    public synchronized void upgradeTables(SQLiteDatabase db, int oldVersion, int newVersion) {
        TableList tables = getTables();
        for (TableBase table : tables) {
            for (Migration migration : table.getMigrations(oldVersion)) {
                // A failing statement, such as adding a column that already exists, is printed and
                // skipped; the rest still run and prepare stores the new version anyway.
                try {
                    db.execSQL(migration.getSql());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public String getPath() {
        return path;
    }

    /**
     * Deletes the file and rebuilds an empty database at the same path through prepare. Nothing
     * happens without a path or a file, and any exception is swallowed.
     */
    public void reset() {
        try {
            if (path == null || path.length() == 0) return;

            File file = new File(path);
            if (!file.exists()) return;

            if (file.delete()) {
                FileUtils.setPermissions7(file);
                prepare(file.getAbsolutePath());
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Returns quietly when no connection opens, and ignores a failing VACUUM.
     */
    public synchronized void vacuum() {
        SQLiteDatabase db = openReadWrite();
        if (db == null) return;
        try {
            db.execSQL("VACUUM");
        } catch (Exception ignored) {
        }
        db.close();
    }

}
