// Stand-in for the VTM map library (org.oscim): MarkerRenderer, keeps the items a marker layer shows.
package org.oscim.layers.marker;

import java.util.ArrayList;
import java.util.List;

public class MarkerRenderer extends org.oscim.renderer.g {
    private final d layer;
    private final List<b> items = new ArrayList<>();

    MarkerRenderer(d layer) {
        this.layer = layer;
    }

    synchronized void populate(int size) {
        items.clear();
        for (int i = 0; i < size; i++)
            items.add(layer.b(i));
    }

    public synchronized List<b> getItems() {
        return new ArrayList<>(items);
    }

    /** Marks the items as changed and asks for a redraw. */
    public void a() {
        layer.getMap().c();
    }

    @Override
    public void a(org.oscim.renderer.GLViewport v) {
    }

    @Override
    public void b(org.oscim.renderer.GLViewport v) {
    }
}
