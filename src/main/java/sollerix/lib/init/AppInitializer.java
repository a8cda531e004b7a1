package sollerix.lib.init;

import sollerix.lib.AppBase;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;

import java.util.UUID;

/**
 * The device's identity as sent to the server. The id is the system's ANDROID_ID, or, where the
 * system gives none, a random one made once and kept in the preferences.
 */
public class AppInitializer {
    private static String deviceId;

    public static void init(Context context) {
        if (deviceId != null) {
            return;
        }
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id == null || id.length() == 0) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            id = prefs.getString("deviceId", null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                prefs.edit().putString("deviceId", id).apply();
            }
        }
        deviceId = id;
    }

    public static String getDeviceId() {
        if (deviceId == null) {
            init(AppBase.getAppContext());
        }
        return deviceId;
    }

    @SuppressWarnings("deprecation")
    public static String getDeviceSerial() {
        return Build.SERIAL;
    }
}
