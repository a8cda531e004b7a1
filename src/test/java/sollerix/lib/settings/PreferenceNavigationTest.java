/*
 * Checks the navigation screen: the route source summary starts as SolleRix, choosing Osrm stores
 * it and changes the summary to OSRM, and the profiles row starts ActivityProfiles.
 */
package sollerix.lib.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static sollerix.lib.settings.ActivityPreferenceTest.choose;
import static sollerix.lib.settings.ActivityPreferenceTest.click;
import static sollerix.lib.settings.ActivityPreferenceTest.open;

import android.preference.PreferenceFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sollerix.lib.AppBase;
import sollerix.lib.activities.ActivityProfiles;
import sollerix.lib.routing.Route;

@RunWith(RobolectricTestRunner.class)
public class PreferenceNavigationTest {

    @Test
    public void routeSourceReachesPreferencesAndProfilesOpen() {
        AppBase.getConfig(); // as ActivityMain does at start
        PreferenceFragment screen = open("PreferenceNavigation");
        // an app of a Greek region routes with the SolleRix server
        assertEquals("SolleRix", screen.findPreference("routeSource").getSummary());

        click(screen, "routeSource");
        // Chosen by ordinal, since the list is in the order of RouteSource.
        choose(Route.RouteSource.Osrm.ordinal());
        assertEquals(Route.RouteSource.Osrm, Preferences.getInstance().getRouteSource());
        // The summary shows the source's display name, not its enum name.
        assertEquals("OSRM", screen.findPreference("routeSource").getSummary());

        // The profiles row starts another screen instead of showing a dialog.
        click(screen, "profiles");
        assertEquals(ActivityProfiles.class.getName(),
                shadowOf(screen.getActivity()).getNextStartedActivity().getComponent().getClassName());
    }
}
