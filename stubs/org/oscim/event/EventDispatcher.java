// Stand-in for the VTM map library (org.oscim): a list of listeners (Map.events / Map.input).
package org.oscim.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventDispatcher<T> {
    private final List<T> listeners = new CopyOnWriteArrayList<>();

    /** Adds the listener once. */
    public void a(T listener) {
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    /** Removes the listener. */
    public void b(T listener) {
        listeners.remove(listener);
    }

    public List<T> getListeners() {
        return listeners;
    }

    public void clear() {
        listeners.clear();
    }
}
