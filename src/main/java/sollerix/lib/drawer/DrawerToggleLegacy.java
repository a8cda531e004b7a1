/*
 * Adapts the support library's ActionBarDrawerToggle to DrawerToggle by forwarding each drawer
 * event, configuration change and options item to it, so that toggle draws and updates the home
 * indicator. onDrawerClosed is the only override that also calls the base class, which reports a
 * row that was clicked while the drawer was open.
 */
package sollerix.lib.drawer;

import sollerix.lib.R;

import android.app.Activity;
import android.content.res.Configuration;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.view.View;

/**
 * Drawer toggle for API levels before 21, built on the support library's toggle, which also sets
 * the home indicator where the platform has no call for it.
 */
@SuppressWarnings("deprecation")
public class DrawerToggleLegacy extends DrawerToggle {

    private final ActionBarDrawerToggle toggle;

    public DrawerToggleLegacy(Activity activity, DrawerLayout drawerLayout) {
        super(activity, drawerLayout);
        toggle = new ActionBarDrawerToggle(activity, drawerLayout, R.drawable.ic_drawer_toggle,
                R.string.drawer_open, R.string.drawer_close);
    }

    @Override
    public void syncState() {
        toggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        toggle.onConfigurationChanged(config);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // This replaces the base class's home-button handling entirely; the support toggle decides
        // whether the item was handled.
        return toggle.onOptionsItemSelected(item);
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
        toggle.onDrawerSlide(drawerView, slideOffset);
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        toggle.onDrawerOpened(drawerView);
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        toggle.onDrawerClosed(drawerView);
        // Runs after the toggle, so the indicator is already in its closed state when the pending
        // row's action is reported.
        super.onDrawerClosed(drawerView);
    }

    @Override
    public void onDrawerStateChanged(int newState) {
        toggle.onDrawerStateChanged(newState);
    }
}
