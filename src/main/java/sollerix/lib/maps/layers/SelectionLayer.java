package sollerix.lib.maps.layers;

import sollerix.lib.maps.data.adventures.PoiArea;

import android.graphics.Color;

import java.util.ArrayList;

import org.oscim.backend.canvas.Paint;

/**
 * Outlines the area of the point of interest that was selected. Only one area is outlined at a
 * time.
 */
public class SelectionLayer extends org.oscim.layers.a.c {
    private org.oscim.layers.a.a.c outline;

    public SelectionLayer(org.oscim.map.b map) {
        super(map);
    }

    /**
     * A null or undefined area only removes the outline.
     */
    public void select(PoiArea area) {
        if (outline != null) {
            super.b(outline);
            outline = null;
        }
        if (area != null && area.isDefined()) {
            org.oscim.core.a box = area.getBounds();
            ArrayList<org.oscim.core.c> corners = new ArrayList<>();
            corners.add(new org.oscim.core.c(box.getMinLatitude(), box.getMinLongitude()));
            corners.add(new org.oscim.core.c(box.getMinLatitude(), box.getMaxLongitude()));
            corners.add(new org.oscim.core.c(box.getMaxLatitude(), box.getMaxLongitude()));
            corners.add(new org.oscim.core.c(box.getMaxLatitude(), box.getMinLongitude()));
            corners.add(new org.oscim.core.c(box.getMinLatitude(), box.getMinLongitude()));
            outline = new org.oscim.layers.a.a.c(corners);
            outline.a(org.oscim.layers.a.a.f.b().a(Color.RED).a(3.0f).a(Paint.Cap.ROUND).a());
            super.a(outline);
        }
        super.e();
    }
}
