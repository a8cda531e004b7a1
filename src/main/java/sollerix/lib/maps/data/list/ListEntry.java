package sollerix.lib.maps.data.list;

/**
 * One row of an ItemList: an item (Adventure, Poi, Site, Track, Waypoint or Route), a section
 * header, or the notice shown when the list has no items. Headers and the notice have negative
 * IDs, items their row ID.
 */
public class ListEntry {
    private final long id;
    private final String title;
    private final Object item;
    private final boolean header;

    ListEntry(long id, Object item) {
        this.id = id;
        this.title = null;
        this.item = item;
        this.header = false;
    }

    ListEntry(long id, String title, boolean header) {
        this.id = id;
        this.title = title;
        this.item = null;
        this.header = header;
    }

    public long getId() {
        return id;
    }

    /**
     * Title of a header or of the notice, null for an item.
     */
    public String getTitle() {
        return title;
    }

    /**
     * Null for a header or the notice.
     */
    public Object getItem() {
        return item;
    }

    public boolean isHeader() {
        return header;
    }

    public boolean isEmptyNotice() {
        return item == null && !header;
    }
}
