/*
 * Builds Poi objects either from the members of a downloaded JSON object (prepare) or from the
 * current app's rows of the pois table (load). save writes the list back as that app's rows. The
 * list itself is the shared state: prepare and load both clear it first, and save stores whatever
 * it holds, stamping each point with the app id and the favorite flag it had before.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.AppBase;
import sollerix.lib.database.DatabaseManager;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The points of interest of this app: read from the downloaded "pois" object (prepare) or from
 * the pois table (load).
 */
public class Pois extends ArrayList<Poi> {

    public enum SortOrder {
        Name,
        Distance
    }

    private JSONObject json;

    public Pois() {
    }

    public Pois(JSONObject json) {
        this.json = json;
    }

    /**
     * Returns a freshly loaded list, which is empty when no readable database is available.
     */
    public static List<Poi> getAll() {
        Pois pois = new Pois();
        pois.load();
        return pois;
    }

    public void prepare() {
        super.clear();
        JSONArray names = json == null ? null : json.names();
        for (int i = 0; names != null && i < names.length(); i++) {
            // Members whose value is not a JSON object are skipped.
            JSONObject entry = json.optJSONObject(names.optString(i));
            if (entry != null) {
                super.add(new Poi(entry));
            }
        }
    }

    public void load() {
        super.clear();
        SQLiteDatabase db = DatabaseManager.getMainReadable();
        if (db == null) {
            return;
        }
        Cursor cursor = db.rawQuery("select * from pois where app_id = ?", new String[]{AppBase.getAppId()});
        while (cursor.moveToNext()) {
            super.add(new Poi(cursor));
        }
        cursor.close();
        db.close();
    }

    /**
     * Replaces this app's rows with these points. Points whose external id was a favorite stay
     * favorites.
     */
    public void save() {
        SQLiteDatabase db = DatabaseManager.getMainWritable();
        if (db == null) {
            return;
        }
        String[] app = {AppBase.getAppId()};
        // Favorites are read before the delete, which would otherwise lose them; a point stays a
        // favorite only if its external id is among the tn_id values marked favorite before.
        Set<String> favorites = new HashSet<>();
        Cursor cursor = db.rawQuery("select tn_id from pois where favorite = 1 and app_id = ?", app);
        while (cursor.moveToNext()) {
            favorites.add(cursor.getString(0));
        }
        cursor.close();
        db.beginTransaction();
        try {
            db.delete("pois", "app_id = ?", app);
            // The table's columns are read once and handed to every Poi.save.
            Set<String> columns = RecordColumns.of(db, "pois");
            for (Poi poi : this) {
                poi.setAppId(app[0]);
                poi.setFavorite(favorites.contains(poi.getExternalId()));
                poi.save(db, columns);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        db.close();
    }
}
