// Stand-in for the VTM map library (org.oscim): ITileCache (obfuscated name), a store of tile data.
package org.oscim.tiling;

import java.io.InputStream;
import java.io.OutputStream;

import org.oscim.core.Tile;

public interface a {
    /** TileReader: the cached data of a tile. */
    interface a_2 {
        InputStream a();
    }

    /** TileWriter: data of a tile being stored; a(true) when complete and valid. */
    interface b {
        OutputStream a();

        void a(boolean success);
    }

    /** Writer for the tile's data. */
    b a(Tile tile);

    /** Reader of the tile's cached data, or null. */
    a_2 b(Tile tile);
}
