package sollerix.lib.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import sollerix.lib.activities.ActivityStart;
import sollerix.testing.TestEnv;

/** The download dialog while the system rebuilds its screen; a class of its own, as the app starts once a process. */
@RunWith(RobolectricTestRunner.class)
public class DownloadRecreationTest {

    /** A running download keeps its job and its dialog when the system rebuilds the screen, and when it restores the app's process. */
    @Test
    public void downloadSurvivesRecreation() {
        TestEnv.servers();
        ArrayList<Runnable> held = new ArrayList<Runnable>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        ActivityController<ActivityStart> controller = Robolectric.buildActivity(ActivityStart.class).setup();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        DownloadDialog dialog = (DownloadDialog) controller.get().getFragmentManager().findFragmentByTag("DownloadAdventures");
        int tasks = held.size();

        controller.recreate();
        ShadowLooper.idleMainLooper();
        assertTrue(dialog == controller.get().getFragmentManager().findFragmentByTag("DownloadAdventures"));
        assertTrue(dialog.getDialog().isShowing());
        assertEquals(tasks, held.size());

        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        ActivityController<ActivityStart> restored = Robolectric.buildActivity(ActivityStart.class).setup(state);
        ShadowPausedAsyncTask.overrideExecutor(null);
        assertNotNull(restored.get().getFragmentManager().findFragmentByTag("DownloadAdventures"));
        assertEquals(tasks + 1, held.size());
    }
}
