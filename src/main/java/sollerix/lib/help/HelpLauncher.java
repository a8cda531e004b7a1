/*
 * Launches the ActivityStartInfo screen from the caller's activity through an explicit intent.
 */
package sollerix.lib.help;

import sollerix.lib.activities.ActivityStartInfo;

import android.app.Activity;
import android.content.Intent;

public class HelpLauncher {

    /**
     * Opens the help page.
     */
    public static void open(Activity activity) {
        // The explicit intent names its target class, so it resolves within this app's package.
        activity.startActivity(new Intent(activity, ActivityStartInfo.class));
    }
}
