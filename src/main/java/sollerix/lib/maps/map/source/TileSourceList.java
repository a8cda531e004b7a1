package sollerix.lib.maps.map.source;

import java.util.ArrayList;

/**
 * The layers of one map source.
 */
public class TileSourceList extends ArrayList<TileSource> {
}
