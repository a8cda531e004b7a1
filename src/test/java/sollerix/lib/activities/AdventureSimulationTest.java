package sollerix.lib.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.Checkable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sollerix.lib.R;
import sollerix.lib.maps.layers.AdventureMarkerLayer;

/** An adventure on the map simulated from its run button: the marker walks the route, the panel counts, the button stops it. */
@RunWith(RobolectricTestRunner.class)
public class AdventureSimulationTest {

    @Test
    public void runButtonSimulatesTheShownAdventure() throws Exception {
        ActivityMap map = MapScreen.open(new Intent().putExtra("ADVENTURES_SOURCE", 1001L));
        // the opened adventure's panel shows its name, its elevation graph and the run button
        View panel = map.findViewById(R.id.frameGraphAdventureSimulation);
        assertTrue(panel.isShown());
        View graph = map.findViewById(R.id.layoutGraphBig);
        assertEquals(graph.getLayoutParams().height, graph.getHeight());
        assertEquals("Mystras castle path", MapScreen.text(map, R.id.txtAdventureNameBig));
        assertTrue(map.findViewById(R.id.adventureGraphBig).isShown());
        View run = map.findViewById(R.id.imgAdventureRunBig);
        assertTrue(run.isShown());
        run.performClick();
        assertEquals(View.VISIBLE, map.findViewById(R.id.frameAdventureEmulationBig).getVisibility());
        assertNotNull(MapScreen.layer(map, AdventureMarkerLayer.class));
        assertTrue(((Checkable) run).isChecked());

        // the simulated walker moves once a second; the panel shows the distance covered
        Thread.sleep(2500);
        MapScreen.idle(500);
        String covered = MapScreen.text(map, R.id.txtDistanceLeftBig);
        assertTrue(covered, Integer.parseInt(covered.replaceAll("[^0-9]", "")) > 0);

        // while simulating, a tap on the route's start flag tells the way
        assertEquals(View.VISIBLE, map.findViewById(R.id.txtAdventureDirection).getVisibility());
        MapScreen.touch(map, new org.oscim.core.c(37.0735, 22.3775), false);
        assertEquals(View.INVISIBLE, map.findViewById(R.id.txtAdventureDirection).getVisibility());
        assertEquals(View.VISIBLE, map.findViewById(R.id.txtNavigation).getVisibility());

        // the button again stops the simulation
        run.performClick();
        MapScreen.idle(500);
        assertNull(MapScreen.layer(map, AdventureMarkerLayer.class));
        assertEquals(View.INVISIBLE, map.findViewById(R.id.frameAdventureEmulationBig).getVisibility());
        assertTrue(!((Checkable) run).isChecked());
    }
}
