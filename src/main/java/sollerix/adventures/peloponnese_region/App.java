/*
 * Binds the shared application base to this app. It returns the build config class, the adventure
 * and tile download service classes, and Greece as the only map region. The base uses these for
 * its intents and for picking the tile source.
 */
package sollerix.adventures.peloponnese_region;

import sollerix.lib.AppBase;
import sollerix.lib.maps.map.MapRegion;

public class App extends AppBase {

    @Override
    public Class<?> getBuildConfigClass() {
        return BuildConfig.class;
    }

    @Override
    public Class<?> getAdventureServiceClass() {
        return AdventureServicePeloponneseRegion.class;
    }

    @Override
    public Class<?> getTileDownloadServiceClass() {
        return TileDownloadServicePeloponneseRegion.class;
    }

    @Override
    public MapRegion[] getMapRegions() {
        return new MapRegion[] { MapRegion.Greece };
    }

}
