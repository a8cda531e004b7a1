package sollerix.lib.signs.autocomplete;

import sollerix.lib.database.DatabaseManager;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * Names typed into the sign and work item editors, kept as pairs of a native and an English name
 * for suggestions and translation. A pair is one row of the main database's search table, stored
 * as "native$english".
 */
public class SearchData {

    public enum SearchType {
        Native,
        English
    }

    private static final String SEARCH_TYPE = "signs";

    /**
     * A known native name takes the new English name; anything else is added as a new pair.
     * Blank pairs are ignored.
     */
    public static void remember(String nameNat, String nameEn) {
        String nat = nameNat == null ? "" : nameNat.trim();
        String en = nameEn == null ? "" : nameEn.trim();
        if (nat.length() == 0 && en.length() == 0) {
            return;
        }

        SQLiteDatabase db = DatabaseManager.getMainWritable();
        if (db == null) {
            return;
        }
        long rowId = 0;
        String known = null;
        Cursor cursor = db.rawQuery("select _id, search_value from search where search_type = ?", new String[]{SEARCH_TYPE});
        while (cursor.moveToNext()) {
            String[] pair = split(cursor.getString(1));
            if (nat.length() > 0 ? pair[0].equals(nat) : pair[1].equals(en)) {
                rowId = cursor.getLong(0);
                known = cursor.getString(1);
                break;
            }
        }
        cursor.close();

        ContentValues values = new ContentValues();
        values.put("search_type", SEARCH_TYPE);
        values.put("search_value", nat + "$" + en);
        if (rowId == 0) {
            db.insert("search", null, values);
        } else if (nat.length() > 0 && en.length() > 0 && !known.equals(nat + "$" + en)) {
            db.update("search", values, "_id = ?", new String[]{Long.toString(rowId)});
        }
        db.close();
    }

    /**
     * The distinct non-empty names of one language.
     */
    public static ArrayList<String> getNames(SearchType type) {
        ArrayList<String> result = new ArrayList<String>();
        for (String[] pair : loadPairs()) {
            String name = pair[type == SearchType.Native ? 0 : 1];
            if (name.length() > 0 && !result.contains(name)) {
                result.add(name);
            }
        }
        return result;
    }

    /**
     * The other language's name stored with this one, or null when there is none.
     */
    public static String translate(SearchType type, String name) {
        int from = type == SearchType.Native ? 0 : 1;
        for (String[] pair : loadPairs()) {
            if (pair[from].equals(name) && pair[1 - from].length() > 0) {
                return pair[1 - from];
            }
        }
        return null;
    }

    private static ArrayList<String[]> loadPairs() {
        ArrayList<String[]> result = new ArrayList<String[]>();
        SQLiteDatabase db = DatabaseManager.getMainReadable();
        if (db != null) {
            Cursor cursor = db.rawQuery("select search_value from search where search_type = ?", new String[]{SEARCH_TYPE});
            while (cursor.moveToNext()) {
                result.add(split(cursor.getString(0)));
            }
            cursor.close();
            db.close();
        }
        return result;
    }

    private static String[] split(String value) {
        if (value == null) {
            value = "";
        }
        int i = value.indexOf('$');
        return i < 0 ? new String[]{value, ""} : new String[]{value.substring(0, i), value.substring(i + 1)};
    }

}
