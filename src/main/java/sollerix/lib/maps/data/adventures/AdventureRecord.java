package sollerix.lib.maps.data.adventures;

import java.util.ArrayList;
import java.util.List;

/**
 * The points of interest that belong to an adventure.
 */
public class AdventureRecord {
    private final List<Poi> pois;

    AdventureRecord(List<Poi> pois) {
        this.pois = pois;
    }

    public List<Poi> getPois() {
        return new ArrayList<>(pois);
    }
}
