/*
 * Keeps a marker layer with at most one item, the latest location, drawn with the symbol given to
 * the constructor. setLocation replaces the first item, and the overridden accessors serve items
 * from the list up to maxCount.
 */
package sollerix.lib.maps.layers;

import sollerix.lib.maps.data.adventures.Adventure;

import java.util.ArrayList;
import java.util.List;

import org.oscim.layers.marker.MarkerSymbol;
import org.oscim.layers.marker.b;
import org.oscim.layers.marker.c;
import org.oscim.layers.marker.d;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdventureMarkerLayer<Item extends c> extends d {
    static final Logger log = LoggerFactory.getLogger(AdventureMarkerLayer.class);

    private final MarkerSymbol symbol;

    private List<Item> items;
    private int maxCount = Integer.MAX_VALUE;

    public AdventureMarkerLayer(org.oscim.map.b map, Adventure adventure, MarkerSymbol symbol) {
        super(map, symbol);
        this.symbol = symbol;
        items = new ArrayList<>();
        d();
    }

    protected Item getItem(int position) {
        return items.get(position);
    }

    public void setLocation(org.oscim.core.c location) {
        // Both text arguments are empty strings. The cast is unchecked, so Item must accept a
        // plain c instance.
        Item item = (Item) new c("","", location);
        item.a(symbol);

        // Because the first entry is replaced rather than added to, the list never grows past one
        // item.
        if (items.size() == 0)
            items.add(item);
        else {
            items.remove(0);
            items.add(0, item);
        }

        super.d();
        b_3.a(false);
    }

    @Override
    protected b b(int index) {
        return getItem(index);
    }

    @Override
    public int c_() {
        // maxCount stays at Integer.MAX_VALUE, so the count reported to the base layer equals the
        // list size.
        return Math.min(items.size(), maxCount);
    }
}
