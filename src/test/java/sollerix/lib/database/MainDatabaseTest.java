package sollerix.lib.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import sollerix.lib.AppBase;
import sollerix.lib.db.base.TableBase;

@RunWith(RobolectricTestRunner.class)
public class MainDatabaseTest {

    /** The tables of version 2 of the app, each with the columns later versions added to it. */
    private static final String[][] ADDED_SINCE_2 = {
            {"adventures", "subregion_gr", "subregion_en", "favorite", "children", "coast", "swim", "app_type", "app_id"},
            {"tracks", "favorite", "color_style", "project_id"},
            {"trackpoints", "p_a", "p_b", "p_c", "p_d", "p_e", "p_f", "p_g"}};

    /** Writes a main database file as version 2 of the app left it, with one track in it. */
    public static void writeVersion2(File file) {
        file.delete();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        TableBase[] tables = {new AdventureTable(), new TracksTable(), new TrackPointsTable()};
        for (int i = 0; i < tables.length; i++) {
            db.execSQL(tables[i].getCreateSql());
            for (int j = 1; j < ADDED_SINCE_2[i].length; j++) {
                db.execSQL("alter table " + ADDED_SINCE_2[i][0] + " drop column " + ADDED_SINCE_2[i][j]);
            }
        }
        db.execSQL("insert into tracks (name, distance) values ('old walk', 1200)");
        db.setVersion(2);
        db.close();
    }

    /** The version, each table and its columns. */
    public static Map<String, Set<String>> schema(String path) {
        Map<String, Set<String>> result = new TreeMap<>();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
        result.put("version " + db.getVersion(), new TreeSet<String>());
        Cursor tables = db.rawQuery("select name from sqlite_master where type = 'table' and name not like 'sqlite_%'", null);
        while (tables.moveToNext()) {
            Set<String> columns = new TreeSet<>();
            Cursor info = db.rawQuery("pragma table_info(" + tables.getString(0) + ")", null);
            while (info.moveToNext()) {
                columns.add(info.getString(1));
            }
            info.close();
            result.put(tables.getString(0), columns);
        }
        tables.close();
        db.close();
        return result;
    }

    @Test
    public void databasesAreCreatedOnFirstStartUpgradedAndReset() {
        AppBase.getConfig(); // as ActivityMain does at start
        String path = DatabaseManager.getMainDb().getPath();
        Map<String, Set<String>> fresh = schema(path);
        assertEquals("[adventures, android_metadata, htmlpois, poi_group, pois, profiles, routepoints, routes, search, "
                + "trackpoints, tracks, version 23, wpoints]", fresh.keySet().toString());
        assertTrue(fresh.get("tracks").contains("project_id"));
        assertEquals("[android_metadata, trackpoints, version 1]",
                schema(DatabaseManager.getUserDb().getPath()).keySet().toString());
        // the sites database of Sites apps
        assertEquals("[android_metadata, regions, sites, version 3]",
                schema(PoiDatabase.create(RuntimeEnvironment.getApplication()).getPath()).keySet().toString());

        // a file of version 2 gets every table and column of a new file, and keeps its rows
        writeVersion2(new File(path));
        MainDatabase.create();
        assertEquals(fresh, schema(path));
        SQLiteDatabase db = DatabaseManager.getMainReadable();
        Cursor c = db.rawQuery("select name, distance, favorite, color_style, project_id from tracks", null);
        assertTrue(c.moveToFirst());
        assertEquals("old walk 1200 0 0 0", c.getString(0) + " " + c.getInt(1) + " " + c.getInt(2) + " " + c.getInt(3) + " " + c.getInt(4));
        c.close();
        db.close();

        // the buffer of a recording is emptied once its track is saved
        db = DatabaseManager.getUserWritable();
        db.execSQL("insert into trackpoints (lat, lon) values (37.1, 22.4)");
        db.close();
        DatabaseManager.getUserDb().reset(); // as Tracker does after saving a track
        db = DatabaseManager.getUserReadable();
        assertEquals(0, db.rawQuery("select * from trackpoints", null).getCount());
        assertEquals(1, db.getVersion());
        db.close();
    }
}
