/*
 * Keeps one process-wide registry of update listeners, some for every adventure and some per
 * adventure id, all guarded by the instance lock. notifyUpdated snapshots the matching listeners
 * under that lock and posts one callback run to the main looper, so worker threads such as the
 * adventure service's can call it.
 */
package sollerix.lib.maps.data.adventures.tasks;

import sollerix.lib.maps.data.adventures.Adventure;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Tells screens that an adventure's data changed. Listeners are called on the main thread.
 */
public class AdventureTasks {
    private static AdventureTasks instance;

    private final ArrayList<Adventure.UpdateListener> listeners = new ArrayList<>();
    /**
     * Keyed by adventure id. A list is created on the first add for its id and stays in the map
     * after its listeners are removed.
     */
    private final HashMap<Long, ArrayList<Adventure.UpdateListener>> adventureListeners = new HashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    private AdventureTasks() {
    }

    /**
     * Synchronized so that concurrent first calls create only one instance; getInstance goes
     * through it on every call.
     */
    public static synchronized void init() {
        if (instance == null) {
            instance = new AdventureTasks();
        }
    }

    public static AdventureTasks getInstance() {
        init();
        return instance;
    }

    public synchronized void addListener(Adventure.UpdateListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void removeListener(Adventure.UpdateListener listener) {
        listeners.remove(listener);
        // A listener is dropped from the general list and from every per-id list.
        for (ArrayList<Adventure.UpdateListener> list : adventureListeners.values()) {
            list.remove(listener);
        }
    }

    /**
     * Listens to one adventure id only.
     */
    public synchronized void addListener(long adventureId, Adventure.UpdateListener listener) {
        ArrayList<Adventure.UpdateListener> list = adventureListeners.get(adventureId);
        if (list == null) {
            list = new ArrayList<>();
            adventureListeners.put(adventureId, list);
        }
        if (!list.contains(listener)) {
            list.add(listener);
        }
    }

    /**
     * Every registered listener and those of this adventure's id get onAdventureUpdated.
     */
    public void notifyUpdated(final Adventure adventure) {
        final ArrayList<Adventure.UpdateListener> copy;
        synchronized (this) {
            // Copied under the lock so later adds or removes do not affect this dispatch; a
            // listener registered both generally and for this id is called twice.
            copy = new ArrayList<>(listeners);
            ArrayList<Adventure.UpdateListener> own = adventureListeners.get(adventure.getId());
            if (own != null) {
                copy.addAll(own);
            }
        }
        // Callbacks run later on the main thread, even when notifyUpdated is called from the main
        // thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (Adventure.UpdateListener listener : copy) {
                    listener.onAdventureUpdated(adventure);
                }
            }
        });
    }
}
