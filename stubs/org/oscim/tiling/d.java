// Stand-in for the VTM map library (org.oscim): TileSource (obfuscated name), the source of a tile layer.
package org.oscim.tiling;

public abstract class d {
    /** OpenResult: b() is true on success. */
    public static class a {
        public static final a SUCCESS = new a(null);
        private final String error;

        public a(String error) {
            this.error = error;
        }

        public boolean b() {
            return error == null;
        }
    }

    /** The data source of this tile source. */
    public abstract c createDataSource();
}
