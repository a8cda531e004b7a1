package sollerix.lib.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sollerix.adventures.peloponnese_region.AdventureServicePeloponneseRegion;
import sollerix.adventures.peloponnese_region.TileDownloadServicePeloponneseRegion;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.settings.Preferences;
import sollerix.testing.TestEnv;

/**
 * The map at first start downloads the adventures and shows their area; it hands the area it shows
 * to the tile download, and declining many tiles keeps that from starting again.
 */
@RunWith(RobolectricTestRunner.class)
public class VisibleAreaDownloadTest {

    @Test
    public void mapInstallsTheAdventuresAndDownloadsTheAreaItShows() throws Exception {
        TestEnv.servers();
        TestEnv.bindTrackingService();
        ActivityMap map = Robolectric.buildActivity(ActivityMap.class, new Intent(RuntimeEnvironment.getApplication(), ActivityMap.class)).setup().get();
        // the first start installs the adventures (from the map's own server path) and then shows their area
        assertTrue(AdventureDownloadTest.await(() -> Preferences.getInstance().getAdventureIds().length > 0));
        assertEquals(2, AdventureDownloadTest.count("select count(*) from adventures"));
        assertEquals(5, AdventureDownloadTest.count("select count(*) from pois"));
        assertTrue(TileDownloadServiceTest.nextService(AdventureServicePeloponneseRegion.class) != null);
        final long shown = System.currentTimeMillis() + 2500;
        AdventureDownloadTest.await(() -> System.currentTimeMillis() > shown);

        map.downloadVisibleArea();
        final Intent[] found = new Intent[1];
        // (the map's own check has already asked for the tiles of the adventures, without an area)
        assertTrue(AdventureDownloadTest.await(() -> (found[0] = TileDownloadServiceTest.nextService(TileDownloadServicePeloponneseRegion.class)) != null
                && found[0].hasExtra("args_boundary")));
        assertEquals(3, found[0].getIntExtra("start_command", 0));
        GeoBounds area = GeoBounds.fromString(found[0].getStringExtra("args_boundary"));
        assertTrue(area.getMinLatitude() < 37.06 && area.getMaxLongitude() > 22.385 && area.getMaxLatitude() < 37.1);

        TileDownloadServicePeloponneseRegion service = Robolectric.buildService(TileDownloadServicePeloponneseRegion.class, found[0])
                .create().startCommand(0, 1).get();
        int total = new TileLevels(area, 10, TileLevels.StartCommand.Full).getTotalSize();
        assertTrue(total > 500);
        AlertDialog confirm = TileDownloadServiceTest.awaitDialog(String.format("%,d", total));
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(AdventureDownloadTest.await(() -> !TileDownloadService.isRunning()));
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(Preferences.getInstance().isDownloadStoppedRecently(false));

        // declined: the next start stops at once
        service = Robolectric.buildService(TileDownloadServicePeloponneseRegion.class, found[0]).create().startCommand(0, 2).get();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(TileDownloadService.isRunning());
    }
}
