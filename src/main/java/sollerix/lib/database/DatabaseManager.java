/*
 * Keeps the app's databases in static fields that init fills: the main database, a temporary user
 * database, an extra database taken from the data store or else a signs database, and a sites
 * database for Sites apps. The getters open read-only or read-write handles and return null when
 * the matching database was never created, so callers have to handle null.
 */
package sollerix.lib.database;

import sollerix.lib.AppBase;
import sollerix.lib.Shared;
import sollerix.lib.db.base.DatabaseHelper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class DatabaseManager {
    private static MainDatabase mainDb;
    private static TempDatabase userDb;
    private static DatabaseHelper extraDb;
    private static PoiDatabase sitesDb;

	/**
	 * Does nothing when the config disables databases. The main, extra and sites databases are
	 * created only while their field is null, so later calls reuse them, but userDb is replaced on
	 * every call.
	 */
	public static void init(Context context) {
        if (Shared.AppConfig.isSupportsDatabase()) {
            if (mainDb == null) {
                mainDb = MainDatabase.create();
            }

            if (extraDb == null) {
                extraDb = AppBase.getInstance().getDataStore().getDatabase();
            }

            // Without a plugin database, apps that support signs keep them in their own one.
            if ((extraDb == null) && Shared.AppConfig.isSupportsSigns()) {
                extraDb = SignsDatabase.create();
            }

            if ((sitesDb == null) && (Shared.AppConfig.getAppType() == Shared.AppType.Sites)) {
                sitesDb = PoiDatabase.create(context);
            }

            userDb = TempDatabase.create();
        }
	}

    /**
     * Always a two-slot array, with the main path at index 0 and the extra path at index 1. A slot
     * stays null when that database is absent, and the user and sites paths are never included.
     */
    public static String[] getDatabaseNames() {
        String[] result;
        result = new String[2];
        if (mainDb != null) {
            result[0] = mainDb.getPath();
        }
        if (extraDb != null) {
            result[1] = extraDb.getPath();
        }

        return result;
    }
    
	public static MainDatabase getMainDb() {
		return mainDb;
	}

    public static SQLiteDatabase getMainWritable() {
        return (mainDb == null) ? null : mainDb.openReadWrite();
    }

    public static SQLiteDatabase getMainReadable() {
        return (mainDb == null) ? null : mainDb.openReadOnly();
    }

    public static TempDatabase getUserDb() {
        return userDb;
    }

    public static SQLiteDatabase getUserWritable() {
        return (userDb == null) ? null : userDb.openReadWrite();
    }

    public static SQLiteDatabase getUserReadable() {
        return (userDb == null) ? null : userDb.openReadOnly();
    }

    public static DatabaseHelper getExtraDb() {
        return extraDb;
    }

	public static SQLiteDatabase getExtraWritable() {
		return (extraDb == null) ? null : extraDb.openReadWrite();
	}

	public static SQLiteDatabase getExtraReadable() {
        return (extraDb == null) ? null : extraDb.openReadOnly();
    }

    /**
     * Runs maintenance on the extra database and ignores any failure. The reference is kept, so
     * the getters still return handles afterwards.
     */
    public static void closeExtra() {
        if (extraDb != null) {
            try {
                extraDb.maintain();
            } catch (Exception e) {

            }
        }
    }

    /**
     * Returns null for any app that is not of the Sites type, whether or not a sites database
     * exists.
     */
    public static SQLiteDatabase getSitesWritable() {
        return (Shared.AppConfig.getAppType() == Shared.AppType.Sites) ?
                ((sitesDb == null) ? null : sitesDb.openReadWrite()) : null;
    }

    public static SQLiteDatabase getSitesReadable() {
        return (Shared.AppConfig.getAppType() == Shared.AppType.Sites) ?
                ((sitesDb == null) ? null : sitesDb.openReadOnly()) : null;
    }
}
