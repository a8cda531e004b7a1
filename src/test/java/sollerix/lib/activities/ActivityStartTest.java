/*
 * Starts the app as the launcher would and checks that its launcher activity passes straight on to
 * the start screen. The start screen's tiles and menu items each open their own screen. click
 * performs a view's click and pops the next started activity from Robolectric's queue, so each
 * click must start exactly one activity before the next click. The last part pauses and resumes
 * the start screen to check when the first start's adventures download dialog appears.
 */
package sollerix.lib.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import sollerix.adventures.peloponnese_region.ActivityMain;
import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.help.ActivityAppInfo;
import sollerix.lib.settings.ActivityPreference;
import sollerix.testing.TestEnv;

@RunWith(RobolectricTestRunner.class)
public class ActivityStartTest {

    /**
     * getNextStartedActivity removes the intent it returns, so successive calls to click each
     * check their own click's target.
     */
    private static Intent click(Activity activity, int viewId, Class<?> expected) {
        activity.findViewById(viewId).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void launcherOpensTheStartScreenWhoseTilesAndMenuOpenTheirScreens() {
        TestEnv.servers();
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().resolveActivity(launch, 0);
        // The launcher intent resolves to the app module's ActivityMain, not to the library's
        // start screen.
        assertEquals(ActivityMain.class.getName(), launcher.activityInfo.name);

        Activity main = Robolectric.buildActivity(ActivityMain.class, launch).setup().get();
        // ActivityMain starts the app and hands over, finishing itself at once.
        assertTrue(main.isFinishing());
        assertTrue(AppBase.isStarted());
        // no splash before the start screen
        assertNull(shadowOf(app).getNextStartedService());
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityStart.class.getName(), intent.getComponent().getClassName());
        ActivityController<ActivityStart> controller = Robolectric.buildActivity(ActivityStart.class, intent).setup();
        ActivityStart start = controller.get();

        Intent nearMe = click(start, R.id.imgNearMe, ActivityFavorites.class);
        assertTrue(nearMe.getBooleanExtra("is_near", false));
        // start_from_start marks the near-me list as opened from the start screen. The favourites
        // tile opens the same activity, but without is_near.
        assertTrue(nearMe.getBooleanExtra("start_from_start", false));
        assertFalse(click(start, R.id.imgFavorites, ActivityFavorites.class).getBooleanExtra("is_near", false));
        click(start, R.id.imgData, ActivityData.class);
        click(start, R.id.imgSettings, ActivityPreference.class);
        click(start, R.id.imgAppInfo, ActivityStartInfo.class);
        // The action_ ids are found through findViewById like the tiles, so they must be in the
        // start screen's view tree.
        click(start, R.id.action_adventures, ActivityAdventures.class);
        click(start, R.id.action_pois, ActivityPois.class);
        click(start, R.id.action_maps, ActivityMap.class);
        click(start, R.id.action_app_info, ActivityAppInfo.class);

        start.findViewById(R.id.imgSponsor).performClick();
        Intent sponsor = shadowOf(start).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sponsor.getAction());
        // The sponsor image opens a link taken from resources, outside the app, through
        // ACTION_VIEW.
        assertEquals(start.getString(R.string.http_sponsor), sponsor.getDataString());

        // the first start's adventures download waits while another screen is open, and comes with the start screen's return
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // A full second of looper time passes and the dialog is still absent, because screens were
        // started from here.
        assertNull(start.getFragmentManager().findFragmentByTag("DownloadAdventures"));
        // Pausing and resuming stands for the return to the start screen, after which the dialog
        // fragment is added.
        controller.pause().resume();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNotNull(start.getFragmentManager().findFragmentByTag("DownloadAdventures"));
    }
}
