package sollerix.lib.maps.data.lists;

/**
 * A page of map items that can be selected and shown or hidden as a whole.
 */
public interface SelectableMapItem {
    /**
     * Whether every item's selection equals selected.
     */
    boolean areAllSelected(boolean selected);

    boolean hasItems();

    boolean hasSelection();

    /**
     * Whether the items can be shown and hidden on the map.
     */
    boolean hasVisibility();

    /**
     * Whether every item's visibility equals visible.
     */
    boolean areAllVisible(boolean visible);
}
