package sollerix.lib.utils;

import sollerix.lib.AppBase;
import sollerix.lib.files.Storage;
import sollerix.lib.net.WebClient;

import android.media.MediaScannerConnection;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * File helpers. An instance splits a photo link "name?title" into the downloaded file's path and
 * its decoded title.
 */
public class FileUtils {
    private final String path;
    private final String title;

    public FileUtils(String link) {
        String name = link;
        String text = "";
        int position = link.indexOf('?');
        if (position >= 0) {
            text = WebClient.decode(link.substring(position + 1));
            name = link.substring(0, position);
        }
        path = Storage.getFile(name).getAbsolutePath();
        title = text;
    }

    public String getPath() {
        return path;
    }

    public String getTitle() {
        return title;
    }

    /**
     * The whole file, or null when it cannot be read.
     */
    public static byte[] readBytes(File file) {
        try {
            return readBytes(new FileInputStream(file));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The whole stream, which is closed after.
     */
    public static byte[] readBytes(InputStream is) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = is.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        } finally {
            is.close();
        }
    }

    /**
     * Makes sure the folder the file goes into exists.
     */
    public static void prepareFile(File file) {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
    }

    /**
     * Tells the media store about a new, changed or removed file, so it shows over USB and in
     * other apps.
     */
    public static void scanFile(File file) {
        MediaScannerConnection.scanFile(AppBase.getAppContext(), new String[]{file.getAbsolutePath()}, null, null);
    }

    /**
     * Read, write and execute for everyone.
     */
    public static void setPermissions7(File file) {
        file.setReadable(true, false);
        file.setWritable(true, false);
        file.setExecutable(true, false);
    }

    /**
     * 0 when the file does not exist.
     */
    public static long getLastModified(File file) {
        return file.lastModified();
    }
}
