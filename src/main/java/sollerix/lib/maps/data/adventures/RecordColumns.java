/*
 * Maps a record's JsonField-tagged fields to table columns by the annotation's name, using
 * reflection over the record class's own declared fields. of lists a table's columns so that
 * toValues writes only fields with a matching column, and fromCursor copies one row back into the
 * fields.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.db.base.JsonField;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Copies the @JsonField fields of a record to and from the table columns of the same names, so a
 * downloaded record is stored under its JSON names.
 */
final class RecordColumns {

    private RecordColumns() {
    }

    static Set<String> of(SQLiteDatabase db, String table) {
        // With limit 0 the query returns no rows but still reports the column names.
        Cursor cursor = db.rawQuery("select * from " + table + " limit 0", null);
        Set<String> columns = new HashSet<>(Arrays.asList(cursor.getColumnNames()));
        cursor.close();
        return columns;
    }

    static ContentValues toValues(Object record, Set<String> columns) {
        ContentValues values = new ContentValues();
        // getDeclaredFields covers only the record's own class, not fields inherited from a
        // superclass.
        for (Field field : record.getClass().getDeclaredFields()) {
            JsonField json = field.getAnnotation(JsonField.class);
            if (json == null || !columns.contains(json.name())) {
                continue;
            }
            // A field that cannot be accessed is skipped silently, which leaves its column out of
            // values.
            try {
                field.setAccessible(true);
                Object value = field.get(record);
                String name = json.name();
                if (value == null) {
                    values.putNull(name);
                } else if (value instanceof Integer) {
                    values.put(name, (Integer) value);
                } else if (value instanceof Long) {
                    values.put(name, (Long) value);
                } else if (value instanceof Double) {
                    values.put(name, (Double) value);
                } else if (value instanceof Boolean) {
                    // Booleans are stored as 1 or 0, which fromCursor reads back with > 0.
                    values.put(name, ((Boolean) value) ? 1 : 0);
                } else {
                    // Any other type, Float or String alike, is stored as its toString text.
                    values.put(name, value.toString());
                }
            } catch (IllegalAccessException ignored) {
            }
        }
        return values;
    }

    static void fromCursor(Object record, Cursor cursor) {
        for (Field field : record.getClass().getDeclaredFields()) {
            JsonField json = field.getAnnotation(JsonField.class);
            int index = json == null ? -1 : cursor.getColumnIndex(json.name());
            // A field without the annotation, a column missing from the cursor (index -1) or a SQL
            // NULL leaves the field at its current value.
            if (index < 0 || cursor.isNull(index)) {
                continue;
            }
            try {
                field.setAccessible(true);
                // Only String and the primitives int, long, double and boolean are set; boxed
                // types and any others are left untouched.
                Class<?> type = field.getType();
                if (type == String.class) {
                    field.set(record, cursor.getString(index));
                } else if (type == int.class) {
                    field.setInt(record, cursor.getInt(index));
                } else if (type == long.class) {
                    field.setLong(record, cursor.getLong(index));
                } else if (type == double.class) {
                    field.setDouble(record, cursor.getDouble(index));
                } else if (type == boolean.class) {
                    field.setBoolean(record, cursor.getInt(index) > 0);
                }
            } catch (IllegalAccessException ignored) {
            }
        }
    }
}
