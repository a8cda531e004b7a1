package sollerix.lib.drawer;

import java.util.ArrayList;

/**
 * The choices of a drawer selector and the one selected.
 */
public class DrawerOptions extends ArrayList<DrawerOption> {

    private int selectedIndex;

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setSelectedIndex(int index) {
        selectedIndex = index;
    }
}
