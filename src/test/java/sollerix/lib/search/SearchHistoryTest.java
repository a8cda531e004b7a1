/*
 * Checks that search history stores queries lower-cased and per type, lists them back from the
 * database through a fresh instance, and is emptied by the settings' clear action after
 * confirmation. The "pois" history gets a duplicate in another case and an empty query, and the
 * "sites" history one entry, so the suggestions also show merging, skipping and separation by
 * type.
 */
package sollerix.lib.search;

import static org.junit.Assert.assertEquals;
import static sollerix.lib.settings.ActivityPreferenceTest.click;
import static sollerix.lib.settings.ActivityPreferenceTest.idle;
import static sollerix.lib.settings.ActivityPreferenceTest.open;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import sollerix.lib.AppBase;

@RunWith(RobolectricTestRunner.class)
public class SearchHistoryTest {

    /**
     * Asks the history for an adapter on the filter, renders each row's TextView in adapter order
     * to collect its text, then closes the cursor the adapter holds.
     */
    private static List<String> suggestions(SearchHistory history, String filter) {
        Context context = RuntimeEnvironment.getApplication();
        FilterItem adapter = history.suggest(context, filter);
        List<String> result = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            result.add(((TextView) adapter.getView(i, null, null)).getText().toString());
        }
        adapter.getCursor().close();
        return result;
    }

    @Test
    public void queriesAreKeptPerTypeSuggestedAndCleared() {
        AppBase.getConfig(); // as ActivityMain does at start
        SearchHistory pois = new SearchHistory("pois");
        // addQuery returns the stored form, here the lower-cased query.
        assertEquals("mystras", pois.addQuery("Mystras"));
        pois.addQuery("monemvasia");
        // The same query in upper case; the list below holds it once.
        pois.addQuery("MYSTRAS");
        pois.addQuery("");
        new SearchHistory("sites").addQuery("mani");

        // read back from the database, sorted, per type, by the typed prefix in any case
        SearchHistory again = new SearchHistory("pois");
        // A null filter lists every query of the type in alphabetical order, and none of the
        // "sites" entry.
        assertEquals("[monemvasia, mystras]", suggestions(again, null).toString());
        // The prefix matches without regard to case, so "MY" finds mystras but not monemvasia.
        assertEquals("[mystras]", suggestions(again, "MY").toString());
        // An empty filter lists the type's whole history, here the only "sites" query.
        assertEquals("[mani]", suggestions(new SearchHistory("sites"), "").toString());

        // the settings clear every history after asking
        click(open("PreferenceApp"), "app_clear_history");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The clearing runs in the background, so its result is awaited before reading again.
        idle();
        assertEquals("[]", suggestions(new SearchHistory("pois"), "").toString());
        assertEquals("[]", suggestions(new SearchHistory("sites"), "").toString());
    }
}
