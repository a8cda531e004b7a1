/*
 * Holds debug switches as static fields with built-in defaults, which load() may override from a
 * key=value text file in the storage root. Settings keep their defaults until load() runs and are
 * read through the static getters afterwards. A repeated call re-applies only the keys present in
 * the file.
 */
package sollerix.lib;

import sollerix.lib.files.Storage;

import android.annotation.SuppressLint;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class DebugConfig {
    private static boolean debug = false;
    private static boolean fakeGps = false;
    private static long trackId = 0;
    private static boolean trackReverse;
    private static int gpsStep = 1000;
    private static boolean tileComplete;

    /**
     * A missing debug.txt leaves every setting unchanged. An IOException stops reading, and the
     * lines parsed before it stay applied.
     */
    public static void load() {
        File cfg = new File(Storage.getRootDirectory() + File.separator + "debug.txt");

        if (cfg.exists()) {
            BufferedReader reader = null;
            String line;

            try {
                reader = new BufferedReader(new FileReader(cfg));

                do {
                    line = reader.readLine();
                    if (line == null) {
                        break;
                    }

                    parseLine(line);

                } while (true);

                reader.close();
            } catch (IOException e) {
                // ignore file errors
            }
        }
    }

    /**
     * Lines without '=' are ignored. Only the first '=' splits, so "a=b=c" gives key "a" and value
     * "b=c", and both sides are trimmed and lower-cased, so "FakeGPS = True" still matches.
     */
    @SuppressLint("DefaultLocale")
    private static void parseLine(String line) {
        String key, value;
        int pos;

        pos = line.indexOf("=");
        if (pos >= 0) {
            key = line.substring(0, pos).trim().toLowerCase();
            value = line.substring(pos + 1).trim().toLowerCase();

            applySetting(key, value);
        }
    }

    /**
     * For the flags, only the value "true" turns them on, and any other value turns them off. A
     * key repeated later in the file overrides the earlier one.
     */
    private static void applySetting(String key, String value) {
        if (key.equals("debug")) {
            debug = value.equals("true");
        }

        if (key.equals("fakegps")) {
            fakeGps = value.equals("true");
        }

        if (key.equals("trackid")) {
            try {
                // The value is parsed as an int, so text that is not a number or is outside int
                // range keeps the previous trackId.
                trackId = Integer.parseInt(value);
            } catch (Exception e) {
            }
        }

        if (key.equals("trackreverse")) {
            try {
                trackReverse = value.equals("true");
            } catch (Exception e) {
            }
        }

        if (key.equals("gpsstep")) {
            try {
                // A value that is not a number keeps the default step of 1000.
                gpsStep = Integer.parseInt(value);
            } catch (Exception e) {
            }
        }

        if (key.equals("tilecomplete")) {
            try {
                tileComplete = value.equals("true");
            } catch (Exception e) {
            }
        }
    }

    public static boolean isDebug() {
        return debug;
    }

    /**
     * The fake GPS setting only takes effect when debug is also on.
     */
    public static boolean isFakeGps() {
        return debug ? fakeGps : false;
    }

    public static long getTrackId() {
        return trackId;
    }

    public static boolean isTrackReverse() {
        return trackReverse;
    }

    public static int getGpsStep() {
        return gpsStep;
    }

    public static boolean isTileComplete() {
        return tileComplete;
    }
}
