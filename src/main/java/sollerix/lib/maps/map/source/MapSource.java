/*
 * Base for named map sources. Each source builds its tile layers once on demand, stamps them with
 * its display name as attribution, and reports whether any layer covers a region the app currently
 * uses.
 */
package sollerix.lib.maps.map.source;

import sollerix.lib.AppBase;
import sollerix.lib.maps.map.MapRegion;

public abstract class MapSource {
    private TileSourceList layers;

    public abstract String getName();

    public String getDisplayName() {
        return this.getName();
    }

    protected abstract TileSourceList createLayers();

    public boolean isAvailable() {
        return true;
    }

    /**
     * Layers are created on the first call and then cached. Attribution is reapplied to every
     * layer on each call, so a changed display name reaches them.
     */
    public TileSourceList getLayers() {
        if(this.layers == null) {
            layers = this.createLayers();
        }

        for(TileSource layer : layers) {
            layer.setAttribution(getDisplayName());
        }

        return this.layers;
    }

    /**
     * Returns true as soon as any layer lists Global or any region the app reports. Returns false
     * when there are no layers, or no app regions, even if a layer is Global.
     */
    public boolean hasLayersInRegion() {
        MapRegion[] regions = AppBase.getInstance().getMapRegions();
        TileSourceList layers = this.getLayers();
        for(TileSource layer : layers) {
            for(MapRegion region : regions) {
                MapRegion[] layerRegions = layer.getRegions();
                for(MapRegion layerRegion : layerRegions) {
                    if(layerRegion == MapRegion.Global || layerRegion == region) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
