/*
 * Tests the help screen reached from the start screen. After the first start's data download, it
 * shows the manual's first page and routes each link scheme to a screen, to an outside viewer or
 * to nothing. await and hasHtmlPois are package-visible helpers that poll the main looper and the
 * database. follow hands a link to the web view's client and checks which activity it started. The
 * link checks run in a fixed order: those that must leave the screen open come before the two that
 * finish it.
 */
package sollerix.lib.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import sollerix.lib.R;
import sollerix.lib.database.DatabaseManager;
import sollerix.lib.files.Storage;
import sollerix.lib.help.ActivityAppInfo;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.testing.TestEnv;

@RunWith(RobolectricTestRunner.class)
public class ActivityStartInfoTest {

    /**
     * Each round runs 100 ms of main-looper time, then sleeps 20 ms of real time for background
     * threads. After 500 rounds it returns false rather than failing, so callers wrap it in
     * assertTrue.
     */
    static boolean await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            if (condition.call()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /**
     * Any row in htmlpois counts. The cursor and the database handle are both closed in finally,
     * even when moveToFirst finds nothing.
     */
    static boolean hasHtmlPois() {
        SQLiteDatabase db = DatabaseManager.getMainReadable();
        Cursor cursor = db.rawQuery("select count(*) from htmlpois", null);
        try {
            return cursor.moveToFirst() && cursor.getInt(0) > 0;
        } finally {
            cursor.close();
            db.close();
        }
    }

    private static Intent follow(ActivityStartInfo help, WebView web, String url, Class<?> expected) {
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(web, url));
        Intent intent = shadowOf(help).getNextStartedActivity();
        // The link serves as the failure message, so a wrong target names the link that caused it.
        assertEquals(url, expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void helpShowsTheManualsFirstPageAndOpensWhatItsLinksName() throws Exception {
        TestEnv.servers();
        // the data download of the first start brings the manual, the guide and the adventures
        ActivityStart start = Robolectric.buildActivity(ActivityStart.class).setup().get();
        // Both the manual file and the guide's POI pages must be there, since the help page and
        // the POI link read them.
        assertTrue(await(() -> ActivityAppInfo.getHelpFile(start, false).exists() && hasHtmlPois()));
        start.findViewById(R.id.imgAppInfo).performClick();
        ActivityStartInfo help = Robolectric.buildActivity(ActivityStartInfo.class, shadowOf(start).getNextStartedActivity()).setup().get();
        WebView web = (WebView) help.findViewById(R.id.webViewHelp);
        assertTrue(await(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null));
        String page = shadowOf(web).getLastLoadDataWithBaseURL().data;
        // Containing Welcome but not Tracking shows that only the manual's first page was loaded.
        assertTrue(page, page.contains("Welcome") && !page.contains("Tracking"));

        Intent poi = follow(help, web, "poitext://P1/", ActivityLinkPoi.class);
        assertEquals("P1", poi.getStringExtra("poi_id"));
        Intent photo = follow(help, web, "photo://mystras_castle.png?The%20castle", ActivityImageViewer.class);
        assertEquals(Storage.getFile("mystras_castle.png").getPath(), photo.getStringExtra("image_filename"));
        assertEquals("The castle", photo.getStringExtra("image_title"));
        Intent gif = follow(help, web, "gif://flight.gif?Up!Down", ActivityImageViewer.class);
        assertEquals("gif://flight.gif", gif.getStringExtra("image_filename"));
        assertEquals("Up!Down", gif.getStringExtra("image_title"));
        // An ordinary web link is consumed too, but it is opened outside the app with ACTION_VIEW.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(web, "https://www.example.org/"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(help).getNextStartedActivity().getAction());
        // a photo or place that is not there and the inner pages open nothing
        for (String url : new String[] {"photo://missing.png", "poitext://22.37/37.08/", "page://tracking", "goto://paths/"}) {
            assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(web, url));
            assertNull(url, shadowOf(help).getNextStartedActivity());
        }
        // Up to here the help screen stays open; only the adventure and map links below finish it.
        assertFalse(help.isFinishing());

        Intent details = follow(help, web, "adv://adventures/1001", ActivityAdventureDetails.class);
        assertEquals(1001L, details.getLongExtra("adventure_id", 0));
        Intent map = follow(help, web, "poi://P1", ActivityMap.class);
        // The map receives the POI in its string form, not as an id.
        assertEquals(new Poi("P1").toPoiString(), map.getStringExtra("ADVENTURES_POI_STRING"));
        assertTrue(help.isFinishing());
    }
}
