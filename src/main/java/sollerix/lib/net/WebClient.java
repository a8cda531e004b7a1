package sollerix.lib.net;

import sollerix.lib.utils.FileUtils;
import sollerix.lib.db.base.RequestMessage;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;

/**
 * Posts a RequestMessage as JSON on a background thread; the listener hears the WebResponse on the
 * main thread.
 */
public class WebClient {

    public enum ActionType {
        None,
        Post
    }

    public interface ResponseListener {
        void onResponse(WebResponse response);
    }

    private static final int TIMEOUT = 30;

    private ResponseListener listener;

    public void setResponseListener(ResponseListener listener) {
        this.listener = listener;
    }

    public void post(final String url, final RequestMessage message) {
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final WebResponse response = execute(url, message.toString());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onResponse(response);
                        }
                    }
                });
            }
        }).start();
    }

    private static WebResponse execute(String url, String body) {
        HttpURLConnection connection = null;
        try {
            connection = openConnection(new URL(url), TIMEOUT, TIMEOUT, ActionType.Post);
            OutputStream os = connection.getOutputStream();
            os.write(body.getBytes("UTF-8"));
            os.close();
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                return new WebResponse(WebResponse.StatusCodeType.Failed, null);
            }
            return new WebResponse(WebResponse.StatusCodeType.OK, new String(FileUtils.readBytes(connection.getInputStream()), "UTF-8"));
        } catch (Exception e) {
            return new WebResponse(WebResponse.StatusCodeType.NoConnection, e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * A connection with the given timeouts in seconds (as the timeout settings hold them); Post
     * makes it send a JSON body.
     */
    public static HttpURLConnection openConnection(URL url, int connectTimeout, int readTimeout, ActionType action) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) serverUrl(url).openConnection();
        connection.setConnectTimeout(connectTimeout * 1000);
        connection.setReadTimeout(readTimeout * 1000);
        connection.setUseCaches(false);
        if (action == ActionType.Post) {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        }
        return connection;
    }

    /**
     * The setting that points every server of the app at another host: when the system property
     * "sollerix.server" is set (e.g. "http://127.0.0.1:8080"), it replaces the scheme and host of the
     * URL; unset, the URL stays as the code names it.
     */
    public static URL serverUrl(URL url) throws MalformedURLException {
        String server = System.getProperty("sollerix.server");
        return server == null || server.length() == 0 ? url : new URL(server + url.getFile());
    }

    /**
     * Escapes a text for use inside a JSON string.
     */
    public static String escape(String value) {
        StringBuilder sb = new StringBuilder(value.length() + 8);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '"':
                    sb.append("\\\"");
                    break;
                case '\\':
                    sb.append("\\\\");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                case '\t':
                    sb.append("\\t");
                    break;
                default:
                    if (c < 0x20) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }

    /**
     * URL-decodes a text (UTF-8); text that is not validly encoded comes back unchanged.
     */
    public static String decode(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (Exception e) {
            return value;
        }
    }
}
