/*
 * Forwards ACTION_TIME_TICK broadcasts to one TimeTickListener; the filter from getIntentFilter is
 * for registering it at run time, since the system delivers this tick only to receivers registered
 * in code.
 */
package sollerix.lib.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Passes on the system's once-a-minute time tick while registered with getIntentFilter().
 */
public class TimeReceiver extends BroadcastReceiver {

    public interface TimeTickListener {
        void onTimeTick();
    }

    private final TimeTickListener listener;

    public TimeReceiver(TimeTickListener listener) {
        this.listener = listener;
    }

    public static IntentFilter getIntentFilter() {
        return new IntentFilter(Intent.ACTION_TIME_TICK);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_TIME_TICK.equals(intent.getAction()) && listener != null) {
            listener.onTimeTick();
        }
    }
}
