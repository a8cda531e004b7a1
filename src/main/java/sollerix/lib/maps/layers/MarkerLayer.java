/*
 * Builds the marker items for one Adventure at construction and routes taps through a private
 * dispatcher. The constructor adds a start flag and an end flag, then one marker per point of
 * interest, drawn from its icon drawable and labelled. TapDispatcher sorts each tapped or
 * long-pressed item by its class into the matching listener callback. It returns false when there
 * is no listener or when the item is neither kind of marker.
 */
package sollerix.lib.maps.layers;

import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventureMarker;
import sollerix.lib.maps.data.adventures.PoiMarker;
import sollerix.lib.maps.data.adventures.Poi;

import android.content.res.Resources;

import org.oscim.android.MapView;
import org.oscim.android.canvas.AndroidGraphics;
import org.oscim.layers.marker.MarkerSymbol;

/**
 * The markers of the adventure on show: its start and end flags and its points of interest. Taps
 * on a flag and on a point go to the listener's adventure and area callbacks.
 */
public class MarkerLayer<Item extends org.oscim.layers.marker.c> extends AdventureItemLayer<Item> {
    public interface MarkerTapListener<T> {
        boolean onAdventureTap(int index, T item);
        boolean onAreaTap(int index, PoiMarker item);
        boolean onAdventureLongTap(int index, T item);
        boolean onAreaLongTap(int index, PoiMarker item);
    }

    public MarkerLayer(MapView mapView, Adventure adventure, MarkerSymbol startSymbol, MarkerSymbol endSymbol,
                       MarkerTapListener<AdventureMarker> listener) {
        // The dispatcher is built before any item is added; the listener it holds may be null.
        super(mapView.a(), startSymbol, new TapDispatcher<Item>(listener));
        // For an adventure with no points, last is -1 and no flags are added; with one point, both
        // flags sit on index 0.
        int last = adventure.getPoints().size() - 1;
        if (last >= 0) {
            AdventureMarker start = new AdventureMarker(adventure, 0);
            start.a(startSymbol);
            // The unchecked casts rely on the layer's Item type accepting AdventureMarker and
            // PoiMarker items.
            addItem((Item) start);
            AdventureMarker end = new AdventureMarker(adventure, last);
            end.a(endSymbol);
            addItem((Item) end);
        }
        Resources resources = mapView.getContext().getResources();
        for (Poi poi : adventure.getPois()) {
            PoiMarker point = new PoiMarker(poi);
            // Each point gets its own bitmap made from its icon resource, anchored at its center.
            point.setMarker(new MarkerSymbol(AndroidGraphics.drawableToBitmap(resources.getDrawable(poi.getIconRes())),
                    MarkerSymbol.HotspotPlace.CENTER));
            point.setLabel(poi.getLabel());
            addItem((Item) point);
        }
    }

    private static class TapDispatcher<Item> implements ItemListener<Item> {
        private final MarkerTapListener<AdventureMarker> listener;

        TapDispatcher(MarkerTapListener<AdventureMarker> listener) {
            this.listener = listener;
        }

        @Override
        public boolean onTap(int index, Item item) {
            if (listener == null)
                return false;
            // AdventureMarker is checked first; any other item that is not a PoiMarker yields
            // false without a call to the listener.
            if (item instanceof AdventureMarker)
                return listener.onAdventureTap(index, (AdventureMarker) item);
            return item instanceof PoiMarker && listener.onAreaTap(index, (PoiMarker) item);
        }

        @Override
        public boolean onLongPress(int index, Item item) {
            if (listener == null)
                return false;
            if (item instanceof AdventureMarker)
                return listener.onAdventureLongTap(index, (AdventureMarker) item);
            return item instanceof PoiMarker && listener.onAreaLongTap(index, (PoiMarker) item);
        }
    }
}
