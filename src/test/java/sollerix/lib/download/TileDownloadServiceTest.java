/*
 * Runs the region's tile download service under Robolectric after two starts of ActivityStart. It
 * checks the service's notification channel, the tiles written per zoom to the active map's tile
 * store, the confirmation dialog for the next level, and what the notification's stop action
 * leaves behind. nextService and awaitDialog are package-visible and are also used by
 * VisibleAreaDownloadTest.
 */
package sollerix.lib.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import sollerix.adventures.peloponnese_region.TileDownloadServicePeloponneseRegion;
import sollerix.lib.activities.ActivityStart;
import sollerix.lib.maps.map.MapCatalog;
import sollerix.lib.settings.Preferences;
import sollerix.testing.TestEnv;

@RunWith(RobolectricTestRunner.class)
public class TileDownloadServiceTest {

    /**
     * Pops started-service intents from the shadow application until one targets the given class,
     * discarding the others, and returns null once the queue is empty. Each call consumes intents,
     * so a later call will not see the skipped ones.
     */
    static Intent nextService(Class<?> type) {
        Intent intent;
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (intent != null && !type.getName().equals(intent.getComponent().getClassName()));
        return intent;
    }

    /** Tiles per zoom level in the tile store of the active map. */
    static int[] storedTiles() {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(Preferences.getActiveMapPath()
                + MapCatalog.getInstance().getTileSource(Preferences.getActiveTileSource()).getCacheName(), null, SQLiteDatabase.OPEN_READONLY);
        // 19 slots cover zooms 0 to 18, the highest level these tests reach.
        int[] counts = new int[19];
        // Only images of at least 512 bytes are counted, so smaller blobs stay out of the
        // per-level totals.
        Cursor cursor = db.rawQuery("select z, count(*) from tiles where length(image) >= 512 group by z", null);
        while (cursor.moveToNext()) {
            counts[cursor.getInt(0)] = cursor.getInt(1);
        }
        cursor.close();
        db.close();
        return counts;
    }

    static AlertDialog awaitDialog(final String text) throws Exception {
        // Waits until the latest alert dialog is showing and its message contains the text, for
        // example "1,190" with its grouping comma.
        assertTrue(AdventureDownloadTest.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains(text)));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void secondStartDownloadsTheTilesOfTheAdventureBoundary() throws Exception {
        TestEnv.servers();
        // the first start installs the adventures, the next one starts the tile download
        Robolectric.buildActivity(ActivityStart.class).setup();
        // The second start must come only after the adventures are stored, because it is that
        // start which queues the tile download.
        assertTrue(AdventureDownloadTest.await(() -> Preferences.getInstance().getAdventureIds().length > 0));
        Robolectric.buildActivity(ActivityStart.class).setup();
        // buildService creates the queued service and runs onStartCommand with start id 1.
        Intent intent = nextService(TileDownloadServicePeloponneseRegion.class);
        TileDownloadServicePeloponneseRegion service = Robolectric.buildService(TileDownloadServicePeloponneseRegion.class, intent)
                .create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // The foreground notification must refer to a channel that exists in the notification
        // manager.
        assertNotNull(manager.getNotificationChannel(notification.getChannelId()));

        // the first run takes the levels below 1000 tiles (10-17); the next level (1190 tiles) is asked for
        AlertDialog confirm = awaitDialog("1,190");
        // Expected counts come from a TileLevel over the padded boundary; for each zoom from 10 to
        // 17 the stored count must equal that level's full tile count.
        GeoBounds padded = Preferences.getInstance().getAdventureBoundary().copyPadded();
        int[] stored = storedTiles();
        for (int zoom = 10; zoom <= 17; zoom++) {
            TileLevel level = new TileLevel(zoom, padded.getMinLatitude(), padded.getMinLongitude(), padded.getMaxLatitude(), padded.getMaxLongitude());
            assertEquals(level.getTileCount(), stored[zoom]);
        }
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After the positive button, level 18 tiles start to appear; more than 20 shows the
        // download carried on past the prompt.
        assertTrue(AdventureDownloadTest.await(() -> storedTiles()[18] > 20));

        // the notification's stop action ends the download; the reached tile stays for the resume
        notification.actions[0].actionIntent.send();
        assertTrue(AdventureDownloadTest.await(() -> !TileDownloadService.isRunning()));
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(Preferences.getInstance().isDownloadStoppedRecently(false));
        assertFalse(DownloadStatus.isEnabled());
        DownloadStatus.load();
        // Loaded back from storage, the resume point is on level 18, the level reached when the
        // stop was sent.
        assertEquals(18, DownloadStatus.getMajor());
    }
}
