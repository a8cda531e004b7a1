package sollerix.lib.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Checkable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import sollerix.lib.R;
import sollerix.lib.maps.layers.AdventureMarkerLayer;
import sollerix.lib.settings.Preferences;
import sollerix.testing.TestEnv;

/** An adventure started from its details after the start screen, then simulated from its run button: the marker walks the route, the panel counts, the button stops it. */
@RunWith(RobolectricTestRunner.class)
public class AdventureSimulationTest {

    @Test
    public void runButtonSimulatesTheShownAdventure() throws Exception {
        // the start screen downloads the adventures and stores this version; the list opens the details, whose Start opens the map
        TestEnv.servers();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Robolectric.buildActivity(ActivityStart.class).setup();
        ActivityAdventuresTest.await(() -> Preferences.getInstance().getAdventureIds().length > 0);
        ActivityAdventures list = ActivityAdventuresTest.open(ActivityAdventures.class, new Intent(), null);
        ShadowActivity.IntentForResult started = ActivityAdventuresTest.pickFirstHike(list);
        ActivityAdventureDetails details = ActivityAdventuresTest.open(ActivityAdventureDetails.class, started.intent, ActivityAdventures.class);
        details.findViewById(R.id.btnStart).performClick();
        shadowOf(list).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(details).getResultIntent());
        ActivityMap map = MapScreen.open(ActivityAdventuresTest.next(list, ActivityMap.class));
        // seconds later the opened adventure's panel shows its name, its elevation graph and the run button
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

        // a map opened with no extras shows no adventure
        MapScreen.controller.pause().stop().destroy();
        assertFalse(MapScreen.open(null).findViewById(R.id.frameGraphAdventureSimulation).isShown());
    }
}
