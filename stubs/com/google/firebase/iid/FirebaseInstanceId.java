// Stand-in for Firebase Instance ID (push messaging is a service this project can't run): the instance token is
// made on the device once and kept in its SharedPreferences.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.SecureRandom;

public class FirebaseInstanceId {
    private static final String PREFS = "com.google.firebase.iid";
    private static final String KEY_TOKEN = "token";
    private static FirebaseInstanceId instance;
    private static Context appContext;

    private final SharedPreferences preferences;

    private FirebaseInstanceId(Context context) {
        preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Called by the messaging services with their context. */
    static synchronized void setContext(Context context) {
        if (appContext == null)
            appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            if (appContext == null)
                appContext = currentApplication();
            if (appContext == null)
                throw new IllegalStateException("no application context");
            instance = new FirebaseInstanceId(appContext);
        }
        return instance;
    }

    private static Context currentApplication() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            return null;
        }
    }

    /** The instance token, made on first use. */
    public synchronized String c() {
        String token = preferences.getString(KEY_TOKEN, null);
        if (token == null) {
            byte[] id = new byte[8];
            byte[] secret = new byte[96];
            SecureRandom random = new SecureRandom();
            random.nextBytes(id);
            random.nextBytes(secret);
            int flags = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
            token = Base64.encodeToString(id, flags) + ":" + Base64.encodeToString(secret, flags);
            preferences.edit().putString(KEY_TOKEN, token).apply();
        }
        return token;
    }
}
