/*
 * Keeps SiteEntry objects in a list and looks them up by integer type. The static findBitmap and
 * clearCache act on the shared instance, while create returns a separate, empty list.
 */
package sollerix.lib.sites;

import java.util.ArrayList;

public class BitmapCache extends ArrayList<SiteEntry> {

    public static BitmapCache instance = new BitmapCache();

    private BitmapCache() {
    }

    public static BitmapCache create() {
        return new BitmapCache();
    }

    public static org.oscim.android.canvas.a findBitmap(int type) {
        return instance.getBitmap(type);
    }

    public static void clearCache() {
        instance.clear();
    }

    /**
     * Scans in list order and returns the getBitmap result of the first entry with this type, or
     * null when none matches.
     */
    public org.oscim.android.canvas.a getBitmap(int type) {
        for (SiteEntry entry : this) {
            if (entry.getType() == type) {
                return entry.getBitmap();
            }
        }
        return null;
    }

}
