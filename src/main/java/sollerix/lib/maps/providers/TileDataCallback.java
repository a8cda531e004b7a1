package sollerix.lib.maps.providers;

import sollerix.lib.maps.map.source.TileSource;
import sollerix.lib.net.WebClient;
import sollerix.lib.settings.Preferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.oscim.core.Tile;

/**
 * Fetches the image of one tile over HTTP from the source's tile URL. Each thread gets the data of
 * its own last request, so several workers may share one callback.
 */
public class TileDataCallback {
    private final TileSource source;
    private final ThreadLocal<byte[]> data = new ThreadLocal<>();

    public TileDataCallback(TileSource source) {
        this.source = source;
    }

    /**
     * A reply other than 200 OK throws. useCache lets the HTTP cache answer.
     */
    public void request(Tile tile, boolean useCache) throws IOException {
        data.remove();
        Preferences settings = Preferences.getInstance();
        HttpURLConnection connection = WebClient.openConnection(new URL(source.getTileUrl(tile)),
                settings.getConnectionTimeOut(), settings.getScriptTimeOut(), WebClient.ActionType.None);
        try {
            connection.setUseCaches(useCache);
            source.configureConnection(connection);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for tile " + tile.zoomLevel + "/" + tile.tileX + "/" + tile.tileY);
            }
            InputStream is = connection.getInputStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream(16384);
                byte[] buffer = new byte[4096];
                int n;
                while ((n = is.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                data.set(out.toByteArray());
            } finally {
                is.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The data of this thread's last request, or null.
     */
    public byte[] getData() {
        return data.get();
    }

    /**
     * true: the caller now holds the data, and the callback lets go of it.
     */
    public void setBusy(boolean taken) {
        if (taken) {
            data.remove();
        }
    }
}
