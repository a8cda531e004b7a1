package sollerix.lib.utils;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

public class RingtoneUtils {

    /**
     * Plays the sound once; a missing or unplayable sound is skipped.
     */
    public static void play(Context context, Uri uri) {
        try {
            Ringtone ringtone = RingtoneManager.getRingtone(context.getApplicationContext(), uri);
            if (ringtone != null) {
                ringtone.play();
            }
        } catch (Exception e) {
            // no sound
        }
    }
}
