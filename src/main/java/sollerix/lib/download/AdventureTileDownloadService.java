package sollerix.lib.download;

/**
 * Tile download service for the adventures' boundary; it tells whether those tiles are complete.
 */
public class AdventureTileDownloadService extends TileDownloadService {

    public static boolean isDownloaded() {
        DownloadStatus.load();
        return DownloadStatus.isEnabled();
    }
}
