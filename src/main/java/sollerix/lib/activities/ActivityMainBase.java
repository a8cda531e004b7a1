package sollerix.lib.activities;

import sollerix.lib.AppBase;
import sollerix.lib.Shared;
import sollerix.lib.SplashScreen;
import sollerix.lib.settings.Preferences;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher screen. It sets the app up and opens the start screen, or, when the app is built
 * with GoToMap or the "open the map at start" setting is on, the map behind a splash, then finishes.
 */
public abstract class ActivityMainBase extends Activity {

    public abstract Class<?> getMapActivityClass();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppBase.getConfig();

        if (Shared.AppConfig.isGoToMap() || Preferences.getInstance().isGotoMap()) {
            // the map is the first screen, so it asks before the app is left
            AppBase.setStarted(false);
            startService(new Intent(this, SplashScreen.class));
            startActivity(new Intent(this, getMapActivityClass()));
        } else {
            AppBase.setStarted(true);
            startActivity(new Intent(this, ActivityStart.class));
        }
        AppBase.getInstance().onInitialized();
        finish();
    }
}
