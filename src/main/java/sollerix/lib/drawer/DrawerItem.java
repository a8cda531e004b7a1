package sollerix.lib.drawer;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * One row of the navigation drawer. Each kind of row builds its own view; only action rows can be
 * clicked.
 */
public abstract class DrawerItem {

    static final int TYPE_HEADER = 0;
    static final int TYPE_ACTION = 1;
    static final int TYPE_SELECTOR = 2;

    /**
     * The action id of the row (an R.id value), 0 for rows without an action.
     */
    public int getId() {
        return 0;
    }

    public boolean isEnabled() {
        return false;
    }

    abstract int getViewType();

    abstract View getView(Context context, View convertView, ViewGroup parent, boolean showIcons);

    static int dp(Context context, int value) {
        return (int) (value * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
