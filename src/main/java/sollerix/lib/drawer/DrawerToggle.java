package sollerix.lib.drawer;

import android.app.Activity;
import android.content.res.Configuration;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

/**
 * Ties the action bar's home button to the navigation drawer and reports drawer row clicks. It is
 * the drawer's DrawerLayout.DrawerListener and the drawer list's OnItemClickListener: a row
 * clicked while the drawer is open is reported once the drawer has closed, so its action does not
 * run under the closing animation.
 */
public abstract class DrawerToggle implements DrawerLayout.DrawerListener, AdapterView.OnItemClickListener {

    public interface DrawerListener {
        /**
         * A row was pressed; first is false while an earlier press still waits for the drawer to
         * close.
         */
        void onItemPressed(int position, boolean first);

        /**
         * A row's action is due; open tells whether the drawer was open when the row was pressed.
         */
        void onItemClicked(int position, boolean open);
    }

    protected final Activity activity;
    protected final DrawerLayout drawerLayout;
    private DrawerListener listener;
    private int pendingPosition = -1;

    public DrawerToggle(Activity activity, DrawerLayout drawerLayout) {
        this.activity = activity;
        this.drawerLayout = drawerLayout;
    }

    public void setListener(DrawerListener listener) {
        this.listener = listener;
    }

    /**
     * Brings the home indicator in line with the drawer's state.
     */
    public abstract void syncState();

    public void onConfigurationChanged(Configuration config) {
        syncState();
    }

    /**
     * The home button opens or closes the drawer. Returns true when the item was handled.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item == null || item.getItemId() != android.R.id.home) {
            return false;
        }
        if (isOpen()) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            drawerLayout.openDrawer(GravityCompat.START);
        }
        return true;
    }

    protected boolean isOpen() {
        return drawerLayout.isDrawerOpen(GravityCompat.START);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        boolean open = isOpen();
        if (listener != null) {
            listener.onItemPressed(position, pendingPosition < 0);
        }
        if (open) {
            pendingPosition = position;
            drawerLayout.closeDrawer(GravityCompat.START);
        } else if (listener != null) {
            listener.onItemClicked(position, false);
        }
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
    }

    @Override
    public void onDrawerOpened(View drawerView) {
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        int position = pendingPosition;
        pendingPosition = -1;
        if (position >= 0 && listener != null) {
            listener.onItemClicked(position, true);
        }
    }

    @Override
    public void onDrawerStateChanged(int newState) {
    }
}
