package sollerix.lib.hooks;

import android.app.Activity;

import java.util.ArrayList;

/**
 * Screens opened from the start screen register here. When that start screen finishes, every
 * registered screen that is not busy is asked to close, so leaving the start screen leaves the
 * whole app.
 */
public class ActivityHooks {

    public interface ActivityHookListener {
        /**
         * True keeps the screen open when the start screen finishes.
         */
        boolean isHookActive();

        void onCloseRequested();

        /**
         * The start screen is in front again.
         */
        default void onHookEvent() {
        }
    }

    private static final ArrayList<ActivityHookListener> listeners = new ArrayList<>();
    private static Activity owner;

    public static synchronized void init() {
        listeners.clear();
        owner = null;
    }

    public static synchronized void register(ActivityHookListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static synchronized void unregister(ActivityHookListener listener) {
        listeners.remove(listener);
    }

    public static synchronized void onActivityCreated(Activity start) {
        owner = start;
    }

    public static void onActivityResumed() {
        for (ActivityHookListener listener : snapshot()) {
            listener.onHookEvent();
        }
    }

    /**
     * Only the start screen that was created last closes the others.
     */
    public static void onActivityFinished(Activity start) {
        synchronized (ActivityHooks.class) {
            if (start != owner) {
                return;
            }
            owner = null;
        }
        for (ActivityHookListener listener : snapshot()) {
            if (!listener.isHookActive()) {
                unregister(listener);
                listener.onCloseRequested();
            }
        }
    }

    private static synchronized ArrayList<ActivityHookListener> snapshot() {
        return new ArrayList<>(listeners);
    }
}
