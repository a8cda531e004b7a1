package sollerix.lib.logging;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Appends exceptions to log.txt in the given folder. As the default uncaught-exception handler it
 * logs the crash, then hands it on to the handler that was in place before, so the process still
 * ends as usual. With echo set, entries also go to logcat.
 */
public class FileLogger implements Thread.UncaughtExceptionHandler {
    private final File file;
    private final boolean echo;
    private final Thread.UncaughtExceptionHandler previous;

    public FileLogger(Context context, String directory, boolean echo) {
        this.file = new File(directory, "log.txt");
        this.echo = echo;
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        this.previous = handler instanceof FileLogger ? ((FileLogger) handler).previous : handler;
    }

    public void logException(Exception e) {
        write(e, null);
    }

    public void logException(Exception e, Class<?> source) {
        write(e, source);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        write(e, null);
        if (previous != null) {
            previous.uncaughtException(thread, e);
        }
    }

    private synchronized void write(Throwable e, Class<?> source) {
        String where = source == null ? "" : source.getName() + ": ";
        if (echo) {
            Log.e("AppLog", where + e, e);
        }
        PrintWriter writer = null;
        try {
            file.getParentFile().mkdirs();
            writer = new PrintWriter(new FileWriter(file, true));
            writer.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date()) + " " + where + e);
            e.printStackTrace(writer);
        } catch (Exception ex) {
            // nothing else to report to
        } finally {
            if (writer != null) {
                writer.close();
            }
        }
    }
}
