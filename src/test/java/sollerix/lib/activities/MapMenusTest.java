package sollerix.lib.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.about.ActivityAbout;
import sollerix.lib.Shared;
import sollerix.lib.gps.UtmFormat;
import sollerix.lib.help.ActivityAppInfo;
import sollerix.lib.maps.layers.Compass;
import sollerix.lib.settings.Preferences;

/** The map's left popup, its compass menu and its options menu. */
@RunWith(RobolectricTestRunner.class)
public class MapMenusTest {

    @Test
    public void popupCompassAndOptionsMenus() throws Exception {
        ActivityMap map = MapScreen.open(null);
        View popup = map.findViewById(R.id.popupLeft);

        // the first start shows the popup; its button closes and opens it
        assertTrue(popup.isShown());
        map.findViewById(R.id.btnLeftMenu).performClick();
        assertFalse(popup.isShown());
        map.findViewById(R.id.btnLeftMenu).performClick();
        assertTrue(popup.isShown());
        // location lock: the popup's item turns it on, the popup then offers to turn it off
        map.findViewById(R.id.action_location_lock_on).performClick();
        assertFalse(popup.isShown());
        assertEquals(View.GONE, map.findViewById(R.id.action_location_lock_on).getVisibility());
        assertEquals(View.VISIBLE, map.findViewById(R.id.action_location_lock_off).getVisibility());

        // coordinates type: UTM shows the cross position in UTM
        org.oscim.core.c cross = map.getMap().h().f();
        choose(map, R.id.action_coordinates_type, R.string.label_settings_position_info_utm);
        assertEquals(UtmFormat.formatUtm(cross.a(), cross.b()), MapScreen.text(map, R.id.txtStatus3));
        assertEquals(Integer.toString(Shared.CoordinatesType.UTM.getValue()), Preferences.getInstance().getCoordinatesOutput());

        // statistics type: the GPS panel replaces the status panel
        choose(map, R.id.action_statistics_type, R.string.action_statistics_type_b);
        assertTrue(map.findViewById(R.id.frameStatus2).isShown());
        assertFalse(map.findViewById(R.id.frameStatus1).isShown());
        assertEquals(Shared.StatisticsType.TypeB, Preferences.getInstance().getStatisticsType());

        // compass: 3D, then off
        View compass = MapScreen.layer(map, Compass.class).getView();
        compass.performClick();
        pick(map, R.string.label_compass_enable_3d);
        assertEquals(Compass.Mode.C3D, Preferences.getInstance().getCompassMode());
        compass.performClick();
        pick(map, R.string.label_compass_disable);
        assertEquals(Compass.Mode.OFF, Preferences.getInstance().getCompassMode());

        // options menu: this app has neither signs nor sites, so it offers no project or sites item
        assertEquals("[action_adventures, action_pois, action_map_download, action_profile, action_app_info, action_about]", offered(map));
        int[] items = {R.id.action_adventures, R.id.action_pois, R.id.action_profile, R.id.action_app_info, R.id.action_about};
        Class<?>[] screens = {ActivityAdventures.class, ActivityPois.class, ActivityProfiles.class, ActivityAppInfo.class,
                ActivityAbout.class};
        for (int i = 0; i < items.length; i++) {
            shadowOf(map).clickMenuItem(items[i]);
            Intent next = shadowOf(map).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
        }
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
            // the services the screen started before
        }
        shadowOf(map).clickMenuItem(R.id.action_map_download);
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(AppBase.getInstance().getTileDownloadServiceClass().getName(), service.getComponent().getClassName());
    }

    /** The items that the map's options menu offers, by id name. */
    public static String offered(ActivityMap map) {
        RoboMenu menu = new RoboMenu(map);
        map.onCreateOptionsMenu(menu);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) {
                names.add(map.getResources().getResourceEntryName(menu.getItem(i).getItemId()));
            }
        }
        return names.toString();
    }

    // opens a popup entry's menu and picks the row with that label
    private static void choose(ActivityMap map, int entry, int label) {
        map.findViewById(R.id.btnLeftMenu).performClick();
        map.findViewById(entry).performClick();
        pick(map, label);
    }

    private static void pick(ActivityMap map, int label) {
        MapScreen.idle(200);
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter rows = menu.getListView().getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            TextView row = (TextView) rows.getView(i, null, menu.getListView());
            if (row.getText().toString().equals(map.getString(label))) {
                menu.getListView().performItemClick(row, i, rows.getItemId(i));
                MapScreen.idle(200);
                return;
            }
        }
        throw new AssertionError("no row " + map.getString(label));
    }
}
