/*
 * Builds a flat list for a region filter: each catalog source that reports layers in region gets a
 * header item with its name, followed by an item for each of its layers that covers a selected
 * region. The list is filled once, in the constructor.
 */
package sollerix.lib.maps.data.list;

import sollerix.lib.AppBase;
import sollerix.lib.maps.map.MapCatalog;
import sollerix.lib.maps.map.MapRegion;
import sollerix.lib.maps.map.source.MapSource;
import sollerix.lib.maps.map.source.TileSource;

import java.util.ArrayList;

/**
 * List of map sources, each followed by its layers that cover the selected regions
 */
public class RegionFilterList extends ArrayList<RegionFilterItem> {
    /**
     * The field initializer runs before the constructor body, so the selected regions are read
     * once, at construction.
     */
    private MapRegion[] regions = AppBase.getInstance().getMapRegions();

    public RegionFilterList() {
        for (MapSource source : MapCatalog.getInstance().getSources()) {
            if (source.hasLayersInRegion()) {
                RegionFilterItem header = new RegionFilterItem();
                header.setName(source.getName());
                header.setHeader(true);
                super.add(header);
                for (TileSource tile : source.getLayers()) {
                    // A header is added on hasLayersInRegion alone, so it may be followed by no
                    // items if no layer passes this check.
                    if (matchesRegion(tile)) {
                        RegionFilterItem item = new RegionFilterItem();
                        item.setName(tile.getName());
                        item.setSource(tile);
                        super.add(item);
                    }
                }
            }
        }
    }

    /**
     * Returns true when any of the layer's regions is Global or is one of the selected regions.
     * With no selected regions the outer loop never runs, so the result is false even for Global
     * layers.
     */
    private boolean matchesRegion(TileSource source) {
        for (MapRegion selectedRegion : regions) {
            for (MapRegion region : source.getRegions()) {
                if (region == MapRegion.Global || region == selectedRegion)
                    return true;
            }
        }
        return false;
    }
}
