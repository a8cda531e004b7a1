/*
 * Reads a colour resource through Context.getColor from API 23 on, and the deprecated
 * Resources.getColor on older systems.
 */
package sollerix.lib.utils;

import android.content.Context;
import android.os.Build;

public class ResourceUtils {

    @SuppressWarnings("deprecation")
    public static int getColor(Context context, int resId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return context.getColor(resId);
        }
        return context.getResources().getColor(resId);
    }
}
