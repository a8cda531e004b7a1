package sollerix.lib.drawer;

/**
 * One choice of a drawer selector: an id with its icon and name.
 */
public class DrawerOption {

    private final int id;
    final int iconRes;
    final int nameRes;

    public DrawerOption(int id, int iconRes, int nameRes) {
        this.id = id;
        this.iconRes = iconRes;
        this.nameRes = nameRes;
    }

    public int getId() {
        return id;
    }
}
