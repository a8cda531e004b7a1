/*
 * A list of adventures built from a JSON object of named entries. The no-argument constructor
 * reads Adventure.readAll and then merges each adventure's row id and favorite flag from the
 * adventures table by tn_id. The file constructor reads only the file's "advs" object. load
 * filters by type or finds one id, getActivityTypes and getBounds summarise the list, and save
 * writes the list back to the table in one transaction.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.database.DatabaseManager;
import sollerix.lib.db.base.RecordBase;
import sollerix.lib.download.GeoBounds;
import sollerix.lib.tracking.TrackingActivity;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Adventures in the order of the adventures file. new AdventureList() holds every stored
 * adventure, create() an empty list.
 */
public class AdventureList extends ArrayList<Adventure> {
    /**
     * Set through setChanged and reset to false by a successful save.
     */
    private boolean changed;

    public AdventureList() {
        read(Adventure.readAll());
        SQLiteDatabase db = DatabaseManager.getMainReadable();
        if (db != null) {
            readState(db);
            // The readable handle is closed as soon as the stored state is merged.
            db.close();
        }
    }

    /**
     * The adventures of a downloaded file; nothing is read from the database.
     */
    public AdventureList(File file) {
        read(RecordBase.readJsonField(file, "advs"));
    }

    /**
     * The flag only sets this constructor apart from the reading one. It reads nothing.
     */
    private AdventureList(boolean empty) {
    }

    public static AdventureList create() {
        return new AdventureList(true);
    }

    private void read(JSONObject advs) {
        // A null object, or one without names, leaves the list empty. Entries that are not objects
        // are skipped, as are adventures whose id is 0 or less.
        JSONArray names = advs == null ? null : advs.names();
        for (int i = 0; names != null && i < names.length(); i++) {
            JSONObject json = advs.optJSONObject(names.optString(i));
            if (json != null) {
                Adventure adventure = new Adventure(json);
                if (adventure.getId() > 0) {
                    super.add(adventure);
                }
            }
        }
    }

    private void readState(SQLiteDatabase db) {
        // With duplicate ids the later adventure replaces the earlier one in the map, so only the
        // later one receives the stored state.
        HashMap<Long, Adventure> byId = new HashMap<>();
        for (Adventure adventure : this) {
            byId.put(adventure.getId(), adventure);
        }
        Cursor cursor = db.rawQuery("select tn_id, _id, favorite from adventures", null);
        while (cursor.moveToNext()) {
            // Column 0 is tn_id, 1 is _id and 2 is favorite, where any value above 0 means true.
            // Rows whose tn_id is not in the list are ignored.
            Adventure adventure = byId.get(cursor.getLong(0));
            if (adventure != null) {
                adventure.setState(cursor.getLong(1), cursor.getInt(2) > 0);
            }
        }
        cursor.close();
    }

    /**
     * The adventures of the given types; no types keeps them all.
     */
    public AdventureList load(Adventure.ActivityType[] types) {
        AdventureList result = create();
        for (Adventure adventure : this) {
            // Types are matched with equals through contains. The result is a new list holding the
            // same Adventure objects.
            if (types == null || types.length == 0 || Arrays.asList(types).contains(adventure.getActivityType())) {
                result.add(adventure);
            }
        }
        return result;
    }

    /**
     * A linear search that returns the first adventure with the id, or null if none has it.
     */
    public Adventure load(long id) {
        for (Adventure adventure : this) {
            if (adventure.getId() == id) {
                return adventure;
            }
        }
        return null;
    }

    /**
     * The tracking activities of these adventures, each once, in list order.
     */
    public TrackingActivity.ActivityType[] getActivityTypes() {
        ArrayList<TrackingActivity.ActivityType> types = new ArrayList<>();
        for (Adventure adventure : this) {
            TrackingActivity.ActivityType type = TrackingActivity.ActivityType.fromAdventureType(adventure.getActivityType());
            if (!types.contains(type)) {
                types.add(type);
            }
        }
        return types.toArray(new TrackingActivity.ActivityType[types.size()]);
    }

    /**
     * Folded from a null start, so an empty list gives null.
     */
    public GeoBounds getBounds() {
        GeoBounds bounds = null;
        for (Adventure adventure : this) {
            bounds = GeoBounds.unionWithAdventure(bounds, adventure);
        }
        return bounds;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    /**
     * Makes the adventures table hold exactly these adventures: rows of other ids are deleted,
     * the others updated or inserted. Stored favorite flags stay.
     */
    public void save() {
        SQLiteDatabase db = DatabaseManager.getMainWritable();
        if (db == null) {
            return;
        }
        HashMap<Long, Adventure> byId = new HashMap<>();
        for (Adventure adventure : this) {
            byId.put(adventure.getId(), adventure);
        }
        // Stale ids are gathered before the transaction begins, so the deletes below cannot
        // disturb the open cursor.
        ArrayList<Long> stale = new ArrayList<>();
        Cursor cursor = db.rawQuery("select tn_id from adventures", null);
        while (cursor.moveToNext()) {
            if (!byId.containsKey(cursor.getLong(0))) {
                stale.add(cursor.getLong(0));
            }
        }
        cursor.close();
        db.beginTransaction();
        try {
            for (Long id : stale) {
                db.delete("adventures", "tn_id = ?", new String[]{Long.toString(id)});
            }
            // The table's columns are read once and handed to each adventure's save.
            Set<String> columns = RecordColumns.of(db, "adventures");
            for (Adventure adventure : this) {
                adventure.save(db, columns);
            }
            // Without this mark, endTransaction rolls back every delete and write above.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        db.close();
        // Reached only after the writes. When no writable database is available the method returns
        // early and changed keeps its value.
        changed = false;
    }
}
