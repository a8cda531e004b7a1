// Stand-in for the VTM map library (org.oscim): the map's layer list, bottom to top. A removed layer is detached.
package org.oscim.map;

import java.util.AbstractList;
import java.util.concurrent.CopyOnWriteArrayList;

import org.oscim.layers.d;

public final class Layers extends AbstractList<d> {
    private final b map;
    private final CopyOnWriteArrayList<d> layers = new CopyOnWriteArrayList<>();

    Layers(b map) {
        this.map = map;
    }

    @Override
    public d get(int index) {
        return layers.get(index);
    }

    @Override
    public int size() {
        return layers.size();
    }

    @Override
    public void add(int index, d layer) {
        if (layers.contains(layer))
            throw new IllegalArgumentException("layer added twice");
        // Unlike VTM, which also binds a layer that is an update or input listener to the map's
        // events, this stub only inserts it and redraws.
        layers.add(index, layer);
        map.c();
    }

    @Override
    public d set(int index, d layer) {
        d old = layers.set(index, layer);
        if (old != layer)
            old.d_();
        map.c();
        return old;
    }

    @Override
    public d remove(int index) {
        d old = layers.remove(index);
        old.d_();
        map.c();
        return old;
    }
}
