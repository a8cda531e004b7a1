package sollerix.lib.maps.data.adventures;

/**
 * Map marker at one point of an adventure's route.
 */
public class AdventureMarker extends org.oscim.layers.marker.c {
    private final Adventure adventure;
    private final int pointIndex;

    public AdventureMarker(Adventure adventure, int pointIndex) {
        super(adventure.getName(), "", adventure.getPoints().get(pointIndex).getPosition());
        this.adventure = adventure;
        this.pointIndex = pointIndex;
    }

    public Adventure getAdventure() {
        return adventure;
    }

    public long getAdventureId() {
        return adventure.getId();
    }

    /**
     * The index of the marked point in the adventure's route.
     */
    public long getPointId() {
        return pointIndex;
    }
}
