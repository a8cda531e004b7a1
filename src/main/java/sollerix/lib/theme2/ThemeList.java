/*
 * Builds one shared list of theme entries from JSON text read from the InputStream that a_2.b
 * returns for "pois/theme.json". The "pois", "places" and "topo" objects map numeric keys to
 * dotted paths, which become entries of type POI, CITY and TOPO with string resource ids looked up
 * by name. init must run before findById or findByKey, which scan the list linearly. A missing
 * stream, read error or parse error leaves the list empty.
 */
package sollerix.lib.theme2;

import sollerix.lib.db.base.KeyIterable;

import android.content.Context;
import android.content.res.Resources;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;
import org.oscim.android.a_2;

public class ThemeList extends ArrayList<ThemeEntry> {

    // singleton

    private static ThemeList instance;

    private ThemeList(Context context) {
        InputStream inputStream = a_2.b("pois/theme.json");
        if (inputStream == null) {
            return;
        }

        String jsonString;
        try {
            // Reads in chunks of 4096 chars as UTF-8. The finally block closes the stream whether
            // reading succeeds or fails.
            char buffer[] = new char[4 * 1024];
            InputStreamReader reader = new InputStreamReader(inputStream, "UTF8");
            StringWriter writer = new StringWriter();
            for (int count; ((count = reader.read(buffer)) != -1);) {
                writer.write(buffer, 0, count);
            }
            jsonString = writer.toString();
        } catch (Exception ex) {
            return;
        } finally {
            try {
                inputStream.close();
            } catch (Exception ex) {
            }
        }

        if (jsonString == null || jsonString.length() == 0) {
            return;
        }

        JSONObject root = null;
        try {
            root = new JSONObject(jsonString);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (root == null) {
            return;
        }

		Resources resources = context.getResources();
		String packageName = context.getPackageName();

		// poi entries

		JSONObject poi = getSubObject(root, "pois");
        // Order matters: containsId rejects any id already added, so pois win over places, and
        // places over topo.
        addEntries(poi, "POI", resources, packageName);

        // place entries

        JSONObject place = getSubObject(root, "places");
        addEntries(place, "CITY", resources, packageName);

        // topo entries

        JSONObject topo = getSubObject(root, "topo");
        addEntries(topo, "TOPO", resources, packageName);
    }

    public static void init(Context context) {
        instance = new ThemeList(context);
    }

    /**
     * init must have run first. An id of 0 returns null without a search; otherwise the first
     * entry with a matching id is returned.
     */
    public static ThemeEntry findById(int id) {
        if (id == 0) {
            return null;
		}
        for (Iterator<ThemeEntry> it = instance.iterator(); it.hasNext();) {
            ThemeEntry entry = it.next();
            if (entry.getId() == id) {
                return entry;
            }
        }
        return null;
    }

	public static ThemeEntry findByKey(String key) {
        if (key == null) {
            return null;
		}
		// Uppercasing with the default locale lets "poi_12" match the key "POI_12".
		key = key.toUpperCase();
        for (Iterator<ThemeEntry> it = instance.iterator(); it.hasNext();) {
            ThemeEntry entry = it.next();
            if (entry.getKey().equals(key)) {
                return entry;
            }
        }
        return null;
    }

	// helpers

    private void addEntries(JSONObject items, String type, Resources resources, String packageName) {
        if (items == null) {
            return;
        }

        KeyIterable iterable = new KeyIterable(items.keys());
        for (String key : iterable) {

            if (key.startsWith("x")) {
                continue;
			}

            String path = null;
            try {
                path = items.getString(key);
            } catch (Exception ex) {
            }
            if (path == null || path.length() == 0) {
                continue;
            }

            int id = -1;
            try {
                id = Integer.parseInt(key);
            } catch (Exception ex) {
            }
            if (id < 0 || containsId(id)) {
                continue;
			}

			int nameResId = 0;
			int titleResId = 0;
			try {

				String resName = path.replace(".", "_");

				// name

				nameResId = resources.getIdentifier(
					resName, "string", packageName);

				// plural

				titleResId = resources.getIdentifier(
					resName + "_plural", "string", packageName);
				if (titleResId == 0)
					titleResId = nameResId;

            } catch (Exception ex) {
				// On a lookup exception the title id is reset to 0, while any name id already
				// found is kept.
				titleResId = 0;
            }

            add(new ThemeEntry(id, type, path.replace(".", "/"), nameResId, titleResId));
        }

    }

    private boolean containsId(int id) {
        for (ThemeEntry entry : this) {
            if (entry.getId() == id) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null when the key is absent or not an object, in which case addEntries adds nothing
     * for that section.
     */
    private JSONObject getSubObject(JSONObject root, String name) {
        JSONObject result = null;
        try {
            result = root.getJSONObject(name);
        } catch (Exception e) {
        }
        return result;
    }

}
