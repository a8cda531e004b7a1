/*
 * Runs the start screen's download chain against a server started on a temporary data folder,
 * first without an adventures file and then with one. The first start must end in a dialog whose
 * message mentions 404, with no adventures in the preferences or the database. Once the adventures
 * file is copied in, a second start completes the chain. The region data files then show how the
 * text is cut at a five-dash separator and how the names after it are downloaded. write and read
 * both use UTF-8, so the byte content matches.
 */
package sollerix.lib.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import sollerix.lib.activities.ActivityStart;
import sollerix.lib.files.Storage;
import sollerix.lib.settings.Preferences;
import sollerix.servers.Servers;

/** The download chain against a server whose data lacks the adventures at first, with edge cases in the region data. */
@RunWith(RobolectricTestRunner.class)
public class DownloadDialogTest {

    private static void write(File file, String text) throws Exception {
        // Creates the parent folders first, since the region folder does not exist in the fresh
        // temporary directory.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    @Test
    public void failedDownloadIsReportedAndRegionDataSplitsAtItsSeparators() throws Exception {
        File data = Files.createTempDirectory("servers").toFile();
        File region = new File(data, "topoguide_apps/peloponnese_region_demo");
        // the names after the data are trimmed; four dashes are no separator
        write(new File(region, "peloponnese_region_demo_2_normal_en.dat"), "<p>en</p>-----one.png\n-----two.png\n");
        // The Greek file has only four dashes, so it is kept whole.
        write(new File(region, "peloponnese_region_demo_2_normal_el.dat"), "<p>el</p>----");
        write(new File(region, "one.png"), "1");
        write(new File(region, "two.png"), "2");
        // Port 0 lets the server pick a free port; its URL reaches the app through the
        // sollerix.server system property.
        Servers servers = Servers.start(data, 0);
        System.setProperty("sollerix.server", servers.getUrl());

        Robolectric.buildActivity(ActivityStart.class).setup();
        // The failed request for the missing adventures shows up as an alert whose message
        // contains 404.
        assertTrue(AdventureDownloadTest.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("404")));
        assertEquals(0, Preferences.getInstance().getAdventureIds().length);
        assertEquals(0, AdventureDownloadTest.count("select count(*) from adventures"));

        // with the adventures in place the next start completes the chain
        new File(data, "adventures").mkdir();
        // The adventures file is copied from the stub data into the server's folder, replacing any
        // earlier copy.
        Files.copy(new File("stubs/sollerix/servers/data/adventures/peloponnese_region_demo.json").toPath(),
                new File(data, "adventures/peloponnese_region_demo.json").toPath(), StandardCopyOption.REPLACE_EXISTING);
        Robolectric.buildActivity(ActivityStart.class).setup();
        assertTrue(AdventureDownloadTest.await(() -> Preferences.getInstance().getAdventureIds().length > 0));
        // The saved file drops the _2 from the server's file name and everything from the first
        // separator on.
        assertEquals("<p>en</p>", read(new File(Storage.getDataDirectory(), "peloponnese_region_demo_normal_en.dat")));
        assertEquals("<p>el</p>----", read(new File(Storage.getDataDirectory(), "peloponnese_region_demo_normal_el.dat")));
        // Both listed images are fetched, one byte each as written above.
        assertTrue(AdventureDownloadTest.await(() -> Storage.getFile("one.png").length() == 1 && Storage.getFile("two.png").length() == 1));
        // Stops the server started above once the checks are done.
        servers.stop();
    }
}
