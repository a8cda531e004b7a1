/*
 * Supplies JSON and Cursor reading helpers plus reflection-based loading for record classes. load
 * fills fields tagged with JsonField from a JSONObject according to their declared type and calls
 * onLoaded. It then invokes methods tagged with JsonMethod, passing each a string from the same
 * object. The opt and Cursor getters catch failures and fall back to 0, false or an empty string.
 */
package sollerix.lib.db.base;

import sollerix.lib.ValueResolver;
import sollerix.lib.maps.data.adventures.Adventure;

import android.database.Cursor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class RecordBase extends ValueResolver {

    public abstract void onLoaded();

    /**
     * Returns null when the file is missing, and also when its text is empty or not valid JSON; a
     * read error midway leaves the text gathered so far for parseJson.
     */
    public static JSONObject readJson(File file) {
        JSONObject os = null;
        if (file.exists()) {
            String jsonStr = "";
            try {
                FileReader fr = new FileReader(file);
                BufferedReader br = new BufferedReader(fr);
                String line;
                while ((line = br.readLine()) != null) {
                    // Line breaks are dropped while joining, which valid JSON tolerates since they
                    // only appear between tokens.
                    jsonStr += line;
                }
                br.close();
                fr.close();
            } catch (Exception ignored) {
            }
            os = parseJson(jsonStr);
        }
        return os;
    }

    public static JSONObject readJsonField(File file, String fieldName) {
        JSONObject os = readJson(file);
        return os == null ? null : os.optJSONObject(fieldName);
    }

    /**
     * Returns null for null, empty or unparsable input, printing the parse error in the last case.
     */
    public static JSONObject parseJson(String json) {
        if (json == null || json.length() == 0) return null;
        try {
            return new JSONObject(json);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    protected void load(JSONObject os) {
        if (os != null) {
            // Only the runtime class's own declared members are inspected, so fields and methods
            // declared in a superclass are not filled.
            Class<?> cls = this.getClass();
            injectFields(os, cls);
            injectMethods(os, cls);
        }
    }

    private void injectFields(JSONObject os, Class<?> cls) {
        for (Field field : cls.getDeclaredFields()) {
            JsonField jsonField = null;
            try {
                jsonField = field.getAnnotation(JsonField.class);
            } catch (Exception ignored) {
            }
            if (jsonField != null) {
                try {
                    String name = jsonField.name();
                    Object value = null;
                    // Missing keys still produce a value through the opt helpers, so a tagged
                    // field absent from the JSON is overwritten with "", false or 0 rather than
                    // kept.
                    if (field.getType() == String.class) {
                        value = optString(os, name);
                    } else if (field.getType() == Boolean.class || field.getType() == boolean.class) {
                        value = optBoolean(os, name);
                    } else if (field.getType() == Integer.class || field.getType() == int.class) {
                        value = optInt(os, name);
                    } else if (field.getType() == Long.class || field.getType() == long.class) {
                        value = optLong(os, name);
                    } else if (field.getType() == Double.class || field.getType() == double.class) {
                        value = optDouble(os, name);
                    } else if (field.getType() == Adventure.LoopType.class) {
                        value = Adventure.LoopType.fromCode(optInt(os, name));
                    } else if (field.getType() == Adventure.ActivityType.class) {
                        value = Adventure.ActivityType.fromCode(optInt(os, name));
                    }

                    // Fields of any other type leave value null and keep their current value.
                    if (value != null) {
                        if (!field.isAccessible()) field.setAccessible(true);
                        field.set(this, value);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // onLoaded runs once field injection ends but before injectMethods, so it sees tagged
        // fields filled and tagged methods not yet called.
        onLoaded();
    }

    private void injectMethods(JSONObject os, Class<?> cls) {
        for (Method method : cls.getDeclaredMethods()) {
            JsonMethod jsonMethod = null;
            try {
                jsonMethod = method.getAnnotation(JsonMethod.class);
            } catch (Exception ignored) {
            }
            if (jsonMethod != null) {
                try {
                    String name = jsonMethod.name();
                    String value = optString(os, name);
                    if (!method.isAccessible()) method.setAccessible(true);
                    // Each tagged method is invoked with one String argument, "" when the key is
                    // missing; a method with any other parameter list fails here, and the failure
                    // is only printed.
                    method.invoke(this, value);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // copies every non-null field except list fields onto the given object
    protected Object copyTo(Object obj) {
        Class c = this.getClass();
        for (Field field : c.getDeclaredFields()) {
            try {
                Class<?> type = field.getType();
                // The check matches ArrayList and its direct subclasses only; a class two levels
                // below ArrayList is copied like any other field.
                if (type != ArrayList.class && type.getSuperclass() != ArrayList.class) {
                    if (!field.isAccessible()) field.setAccessible(true);
                    Object value = field.get(this);
                    // Primitive fields come back boxed and are never null, so they are always
                    // copied. obj must be an instance of this record's class or a subclass;
                    // otherwise each set throws and only that field is skipped.
                    if (value != null) field.set(obj, value);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return obj;
    }

    /**
     * Returns null when json is null or the key is missing or not an object; getJsonArray below
     * does the same for arrays.
     */
    public JSONObject getJsonObject(JSONObject json, String key) {
        JSONObject value = null;
        try {
            value = json.getJSONObject(key);
        } catch (Exception ignored) {
        }
        return value;

    }

    public JSONArray getJsonArray(JSONObject json, String key) {
        JSONArray value = null;
        try {
            value = json.getJSONArray(key);
        } catch (Exception ignored) {
        }
        return value;
    }

    /**
     * Reads the string under "text" inside the nested object at key, e.g. {"title":{"text":"Hi"}}
     * with key "title" gives "Hi"; a missing level gives "".
     */
    public String getText(JSONObject json, String key) {
        if (json == null) return "";
        JSONObject obj;
        try {
            obj = json.getJSONObject(key);
        } catch (Exception ignored) {
            return "";
        }
        return optString(obj, "text");
    }

    /**
     * Returns "" for a null object, a missing key or a value getString rejects.
     */
    public String optString(JSONObject json, String key) {
        if (json == null) {
            return "";
        }
        if (!json.has(key)) {
            return "";
        }
        String value = "";
        try {
            value = json.getString(key);
        } catch (Exception ignored) {
        }
        return value;
    }

    /**
     * Each numeric and boolean opt helper starts from 0 or false and keeps it when the object is
     * null, the key is missing or conversion throws.
     */
    public boolean optBoolean(JSONObject json, String key) {
        boolean value = false;
        if (json != null && json.has(key)) {
            try {
                value = json.getBoolean(key);
            } catch (Exception ignored) {
            }
        }
        return value;
    }

    public int optInt(JSONObject json, String key) {
        int value = 0;
        if (json != null && json.has(key)) {
            try {
                value = json.getInt(key);
            } catch (Exception ignored) {
            }
        }
        return value;
    }

    public long optLong(JSONObject json, String key) {
        long value = 0;
        if (json != null && json.has(key)) {
            try {
                value = json.getLong(key);
            } catch (Exception ignored) {
            }
        }
        return value;
    }

    public double optDouble(JSONObject json, String key) {
        double value = 0;
        if (json != null && json.has(key)) {
            try {
                value = json.getDouble(key);
            } catch (Exception ignored) {
            }
        }
        return value;
    }

    /**
     * Any exception during the column lookup or the read yields 0; the Cursor helpers below fall
     * back to their own defaults the same way.
     */
    protected long getLong(Cursor c, String columnName) {
        long value = 0;
        try {
            value = c.getLong(c.getColumnIndex(columnName));
        } catch (Exception ignored) {
        }
        return value;
    }

    protected int getInt(Cursor c, String columnName) {
        int value = 0;
        try {
            value = c.getInt(c.getColumnIndex(columnName));
        } catch (Exception ignored) {
        }
        return value;
    }

    protected double getDouble(Cursor c, String columnName) {
        double value = 0;
        try {
            value = c.getDouble(c.getColumnIndex(columnName));
        } catch (Exception ignored) {
        }
        return value;
    }

    protected String getString(Cursor c, String columnName) {
        String value = "";
        try {
            value = c.getString(c.getColumnIndex(columnName));
        } catch (Exception ignored) {
        }
        return value;
    }

    protected boolean getBoolean(Cursor c, String columnName) {
        boolean value = false;
        try {
            // Any stored integer above zero counts as true: 1 gives true, while 0 and negative
            // values give false.
            value = c.getInt(c.getColumnIndex(columnName)) > 0;
        } catch (Exception ignored) {
        }
        return value;
    }

}
