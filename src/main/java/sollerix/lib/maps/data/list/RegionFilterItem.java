package sollerix.lib.maps.data.list;

import sollerix.lib.maps.map.source.TileSource;

/**
 * One row of the map picker: a map source header, or one of its layers with its tile source
 */
public class RegionFilterItem {
    private String name;
    private boolean header;
    private TileSource source;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isHeader() {
        return header;
    }

    public void setHeader(boolean header) {
        this.header = header;
    }

    /**
     * Null for a header.
     */
    public TileSource getSource() {
        return source;
    }

    public void setSource(TileSource source) {
        this.source = source;
    }
}
