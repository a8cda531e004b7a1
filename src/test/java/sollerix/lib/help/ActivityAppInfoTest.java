/*
 * Runs the first start until the data download has brought the area guide file, then opens the app
 * info screen from the start screen's button. The test checks that the page shows the area, a
 * version and the English guide rather than the Greek one. It also checks that a poi link in the
 * page opens the map.
 */
package sollerix.lib.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import sollerix.lib.R;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.activities.ActivityStart;
import sollerix.testing.TestEnv;

@RunWith(RobolectricTestRunner.class)
public class ActivityAppInfoTest {

    @Test
    public void appInfoShowsNameVersionAndTheGuideInTheDevicesLanguage() throws Exception {
        TestEnv.servers();
        // the data download of the first start brings the area guide
        ActivityStart start = Robolectric.buildActivity(ActivityStart.class).setup().get();
        // Polls for the guide file for up to 500 rounds, each running the main looper for 100 ms
        // and sleeping 20 ms.
        for (int i = 0; i < 500 && !ActivityAppInfo.getPoisFile(start, true).exists(); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        start.findViewById(R.id.action_app_info).performClick();
        // The info screen is built from the intent that the click started.
        Activity info = Robolectric.buildActivity(ActivityAppInfo.class, shadowOf(start).getNextStartedActivity()).setup().get();

        WebView web = (WebView) info.findViewById(R.id.webViewHelp);
        // The page is read back from the last data loaded into the web view with a base URL.
        String page = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("Peloponnese Region") && page.contains("3.4"));
        // English device: the English guide, not the Greek one
        assertTrue(page, page.contains("Castle of Mystras") && !page.contains("Κάστρο"));

        // The page's client must take over a poi link rather than let the web view load it.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(web, "poi://P1"));
        assertEquals(ActivityMap.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());
    }
}
