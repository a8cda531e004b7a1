/*
 * Runs a queue of file downloads on a single background thread. addDownload appends a name and
 * server path and starts a worker if none is running; the worker takes entries until the queue is
 * empty, then clears worker and ends. The queue and the worker field are both guarded by the
 * queue's lock, so a new entry is either seen by the running worker or starts a new one. Each
 * fetch writes to a .part file and renames it to the target only after the whole body is read.
 */
package sollerix.lib.control;

import sollerix.lib.files.Storage;
import sollerix.lib.net.WebClient;
import sollerix.lib.settings.Preferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedList;

/**
 * Fetches the extra files a data download names (photos and the like) one after the other on a
 * background thread, each from serverPath + name into Storage.getFile(name). Files already there
 * are kept.
 */
public class AppController {
    /**
     * Each entry is {trimmed file name, server path}.
     */
    private final LinkedList<String[]> queue = new LinkedList<>();
    private Thread worker;

    /**
     * Drops pending entries only; a file being fetched at that moment still finishes.
     */
    public void clear() {
        synchronized (queue) {
            queue.clear();
        }
    }

    public void addDownload(String fileName, String serverPath) {
        // Null or blank names are ignored, not queued.
        if (fileName == null || fileName.trim().length() == 0) {
            return;
        }
        synchronized (queue) {
            queue.add(new String[]{fileName.trim(), serverPath});
            if (worker == null) {
                worker = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        drain();
                    }
                });
                worker.start();
            }
        }
    }

    private void drain() {
        while (true) {
            String[] next;
            synchronized (queue) {
                next = queue.poll();
                // Clearing worker under the same lock addDownload holds closes the gap where an
                // entry added after the last poll would find a worker still set and never be
                // fetched.
                if (next == null) {
                    worker = null;
                    return;
                }
            }
            // The fetch runs outside the lock, so addDownload and clear are not held up by network
            // time.
            fetch(next[0], next[1]);
        }
    }

    private void fetch(String fileName, String serverPath) {
        File target = Storage.getFile(fileName);
        // An existing non-empty file counts as done; an empty one is fetched again.
        if (target.exists() && target.length() > 0) {
            return;
        }
        File part = new File(target.getPath() + ".part");
        HttpURLConnection connection = null;
        InputStream is = null;
        OutputStream os = null;
        try {
            Preferences settings = Preferences.getInstance();
            connection = WebClient.openConnection(new URL(serverPath + fileName), settings.getConnectionTimeOut(),
                    settings.getScriptTimeOut(), WebClient.ActionType.None);
            // Any status other than 200 skips the file, and the finally block still cleans up.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return;
            }
            is = connection.getInputStream();
            os = new FileOutputStream(part);
            byte[] data = new byte[4096];
            int count;
            while ((count = is.read(data)) != -1) {
                os.write(data, 0, count);
            }
            os.close();
            os = null;
            // Renaming only at the end means a broken transfer never leaves a partial target that
            // the check above would take as done.
            part.renameTo(target);
        } catch (Exception e) {
            // a failed file is skipped; the next data download lists it again
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
            }
            if (connection != null) {
                connection.disconnect();
            }
            // After a successful rename the .part file no longer exists, so this only removes what
            // a failed or refused transfer left behind.
            part.delete();
        }
    }
}
