/*
 * Draws every adventure of a list as one line through its track points, tinted with the
 * adventure's colour. The lines list remembers what was added, so the next setAdventure or clear
 * removes exactly those lines.
 */
package sollerix.lib.maps.layers;

import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventureList;

import android.graphics.Color;

import java.util.ArrayList;

import org.oscim.backend.canvas.Paint;

/**
 * Overview of a list of adventures: each route drawn as a thin line in its adventure's colour.
 */
public class AdventureInfoLayer extends org.oscim.layers.a.c {
    private final ArrayList<org.oscim.layers.a.a.c> lines = new ArrayList<>();

    public AdventureInfoLayer(org.oscim.map.b map) {
        super(map);
    }

    /**
     * Replaces the routes shown with those of the list.
     */
    public void setAdventure(AdventureList adventures) {
        // Clearing first keeps repeated calls from stacking lines.
        clear();
        for (Adventure adventure : adventures) {
            ArrayList<org.oscim.core.c> points = adventure.getTrackPoints();
            // A route with fewer than two points has no segment and is skipped.
            if (points.size() < 2)
                continue;
            int color = adventure.getColor();
            org.oscim.layers.a.a.c line = new org.oscim.layers.a.a.c(points);
            // Uses alpha 120 of 255 over the adventure's RGB. A red 0xFFFF0000 becomes argb(120,
            // 255, 0, 0), and its own alpha is dropped.
            line.a(org.oscim.layers.a.a.f.b()
                    .a(Color.argb(120, Color.red(color), Color.green(color), Color.blue(color)))
                    .a(2.0f)
                    .a(Paint.Cap.ROUND)
                    .c(4)
                    .a());
            super.a(line);
            lines.add(line);
        }
        super.e();
    }

    public void clear() {
        for (org.oscim.layers.a.a.c line : lines)
            super.b(line);
        lines.clear();
        super.e();
    }
}
