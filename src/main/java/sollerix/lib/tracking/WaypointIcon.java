package sollerix.lib.tracking;

/**
 * One entry of WaypointIcons: the symbol id stored with a waypoint, its drawable and its label.
 */
public class WaypointIcon
{
    private final int id;
    private final int drawableId;
    private final String label;

    public WaypointIcon(int id, int drawableId, String label)
    {
        this.id = id;
        this.drawableId = drawableId;
        this.label = label;
    }

    public int getId()
    {
        return id;
    }

    public int getDrawableId()
    {
        return drawableId;
    }

    public String getLabel()
    {
        return label;
    }
}
