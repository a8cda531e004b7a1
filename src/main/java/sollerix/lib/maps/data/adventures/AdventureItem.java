package sollerix.lib.maps.data.adventures;

import sollerix.lib.tracking.TrackPoint;

import org.oscim.layers.marker.MarkerSymbol;

/**
 * Map marker of a single position, or of an adventure at its start point.
 */
public class AdventureItem extends org.oscim.layers.marker.c {
    private Adventure adventure;

    public AdventureItem(TrackPoint point) {
        super("", "", new org.oscim.core.c(point.getLatitude(), point.getLongitude()));
    }

    public AdventureItem(Adventure adventure) {
        super(adventure.getName(), adventure.getDescription(), startOf(adventure));
        this.adventure = adventure;
    }

    /**
     * The first route point, else the centre of the adventure's box.
     */
    private static org.oscim.core.c startOf(Adventure adventure) {
        AdventurePoint start = adventure.getStartPoint();
        if (start != null) {
            return start.getPosition();
        }
        if (adventure.getBounds() != null) {
            return adventure.getBounds().d();
        }
        return new org.oscim.core.c(0.0, 0.0);
    }

    public Adventure getAdventure() {
        return adventure;
    }

    /**
     * 0 for a marker without an adventure.
     */
    public long getAdventureId() {
        return adventure == null ? 0L : adventure.getId();
    }

    public long getId() {
        return getAdventureId();
    }

    public void setSymbol(MarkerSymbol symbol) {
        super.a(symbol);
    }

    public String getText() {
        return super.d();
    }
}
