package sollerix.lib.files;

import android.content.Context;

import java.io.File;

/**
 * The app's folders. The root is <files dir>/<subdir>, on external storage when there is one.
 * Databases live in "data" (backups unzip there), downloaded files in "files" (so the
 * downloaded "adventures" list never meets the "adventures" database), backups in "backup".
 * init must run before any getter.
 */
public class Storage {
    private static File root;

    public static void init(Context context, String subdir) {
        File base = context.getExternalFilesDir(null);
        if (base == null) {
            base = context.getFilesDir();
        }
        root = (subdir == null || subdir.length() == 0) ? base : new File(base, subdir);
    }

    private static String getDir(String name) {
        File dir = name == null ? root : new File(root, name);
        // created on demand, so callers can write into it at once
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    public static String getRootDirectory() {
        return getDir(null);
    }

    /**
     * Database files and the downloaded info texts.
     */
    public static String getDataDirectory() {
        return getDir("data");
    }

    public static String getDownloadPath() {
        return getDir("files");
    }

    /**
     * A downloaded file (the adventures list, photos) by name.
     */
    public static File getFile(String name) {
        return new File(getDownloadPath(), name);
    }

    public static String getBackupDirectory() {
        return getDir("backup");
    }
}
