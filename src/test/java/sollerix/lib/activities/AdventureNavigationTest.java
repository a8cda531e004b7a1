package sollerix.lib.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sollerix.lib.R;

/** Navigating a shown adventure: started from the floating menu, the directions panel follows the walker, stop ends it. */
@RunWith(RobolectricTestRunner.class)
public class AdventureNavigationTest {

    @Test
    public void adventureTrackingShowsDirectionsUntilStopped() throws Exception {
        // the walker, replayed as the GPS: from the start past the gate, the step at point 3
        MapScreen.replay(new double[][]{{37.0735, 22.3775, 330}, {37.0738, 22.37615, 337}, {37.07455, 22.3733, 357},
                {37.0763, 22.3687, 425}}, "debug=true\ngpsstep=1000");
        ActivityMap map = MapScreen.open(new Intent().putExtra("ADVENTURES_SOURCE", 1001L));
        MapScreen.floatingItem(map, R.drawable.ic_float_menu_play_adventure);
        MapScreen.idle(5000);
        assertEquals(View.VISIBLE, map.findViewById(R.id.frameNavigation).getVisibility());
        assertEquals("Enter by the lower gate.", MapScreen.text(map, R.id.txtNavigation));
        assertTrue(map.findViewById(R.id.adventureGraphSmall).isShown());
        int covered = Integer.parseInt(MapScreen.text(map, R.id.txtDistanceRightSmall).replaceAll("[^0-9]", ""));
        assertTrue(String.valueOf(covered), covered > 700 && covered < 900);

        // the popup's status item hides and shows the adventure panel while tracking
        View panel = map.findViewById(R.id.frameGraphAdventureTrack);
        boolean shown = panel.getVisibility() == View.VISIBLE;
        map.findViewById(R.id.btnLeftMenu).performClick();
        map.findViewById(shown ? R.id.action_navigation_show_status_off : R.id.action_navigation_show_status_on).performClick();
        assertEquals(!shown, panel.getVisibility() == View.VISIBLE);

        // stop: the directions go away
        MapScreen.floatingItem(map, R.drawable.ic_float_menu_stop_adventure);
        MapScreen.idle(2000);
        assertEquals(View.GONE, map.findViewById(R.id.frameNavigation).getVisibility());
    }
}
