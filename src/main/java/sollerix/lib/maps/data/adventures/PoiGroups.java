/*
 * Turns each object member of the downloaded groups JSON into one poi_group row in prepare. save
 * then writes those rows over the whole poi_group table, so prepare must run first or save leaves
 * the table empty.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.database.DatabaseManager;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The point groups of the downloaded "poi_groups" object, one row of poi_group each.
 */
public class PoiGroups extends ArrayList<ContentValues> {
    /**
     * Every row gets all five columns, and a key missing from the group is stored as an empty
     * string.
     */
    private static final String[] COLUMNS = {"group_key", "name_gr", "name_en", "name_fr", "icon"};

    private final JSONObject json;

    public PoiGroups(JSONObject json) {
        this.json = json;
    }

    /**
     * A group without "group_key" is keyed by its name in the object.
     */
    public void prepare() {
        super.clear();
        // A null json, or an object with no members (names() then returns null), leaves the list
        // empty.
        JSONArray names = json == null ? null : json.names();
        for (int i = 0; names != null && i < names.length(); i++) {
            JSONObject group = json.optJSONObject(names.optString(i));
            if (group != null) {
                ContentValues values = new ContentValues();
                for (String column : COLUMNS) {
                    values.put(column, group.optString(column, ""));
                }
                // This is never null here, since optString filled in "". A group {"name_en":"Bay"}
                // under member "g7" is stored with group_key "g7".
                if (values.getAsString("group_key").length() == 0) {
                    values.put("group_key", names.optString(i));
                }
                super.add(values);
            }
        }
    }

    /**
     * Replaces every stored group with these.
     */
    public void save() {
        SQLiteDatabase db = DatabaseManager.getMainWritable();
        if (db == null) {
            return;
        }
        // The delete and the inserts commit together; if one throws, the transaction ends unmarked
        // and the old rows remain.
        db.beginTransaction();
        try {
            db.delete("poi_group", null, null);
            for (ContentValues values : this) {
                db.insert("poi_group", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        db.close();
    }
}
