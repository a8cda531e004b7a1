/*
 * Each start command spawns one thread that walks a fresh AdventureList, calling prepare and then
 * AdventureTasks.notifyUpdated for each adventure, so listeners hear of each one as it finishes.
 * The map download step and stopSelf follow on that same thread.
 */
package sollerix.lib.maps.data.adventures.tasks;

import sollerix.lib.AppBase;
import sollerix.lib.download.DownloadStatus;
import sollerix.lib.download.TileDownloadService;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventureList;
import sollerix.lib.maps.map.MapCatalog;
import sollerix.lib.settings.Preferences;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Runs after an adventures file was installed: prepares every adventure's route, tells the
 * listeners, then starts the offline map download for the new boundary unless the intent has
 * SKIP_MAP.
 */
public class AdventureService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered; the service is only started.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // A null intent counts as not skipping the map.
        final boolean skipMap = intent != null && intent.getBooleanExtra("SKIP_MAP", false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (Adventure adventure : new AdventureList()) {
                    adventure.prepare();
                    AdventureTasks.getInstance().notifyUpdated(adventure);
                }
                if (!skipMap) {
                    startMapDownload();
                }
                // stopSelf(startId) stops the service only if no later start has arrived, so
                // overlapping starts each finish their thread.
                stopSelf(startId);
            }
        }).start();
        // With START_NOT_STICKY the system does not recreate the service after killing it unless
        // new intents are pending.
        return START_NOT_STICKY;
    }

    /**
     * The same gates as the start screen's offline map check.
     */
    private void startMapDownload() {
        Preferences preferences = Preferences.getInstance();
        if (TileDownloadService.isRunning() || preferences.isDownloadStoppedRecently(false)
                || !AppBase.getInstance().isFeatureEnabled()
                || !MapCatalog.getInstance().getTileSource(Preferences.getActiveTileSource()).isDownloadable()) {
            return;
        }
        // The stopped flag is cleared, and the service is marked running only when the freshly
        // loaded DownloadStatus reports not enabled.
        preferences.setDownloadStopped(false);
        DownloadStatus.load();
        if (!DownloadStatus.isEnabled()) {
            AppBase.setServiceRunning(AppBase.getInstance().getTileDownloadIntent(), true);
        }
    }
}
