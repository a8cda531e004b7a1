/*
 * Checks the server address rewrite and how errors reach a client's listener. A system property
 * named sollerix.server replaces the scheme, host and port of every address, while path and query
 * are kept. With the property cleared, addresses pass through unchanged. Posts to a missing file
 * or an unreachable server must give Failed or NoConnection, delivered on the main thread.
 * Percent-decoding is checked at the end.
 */
package sollerix.lib.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;

import sollerix.lib.db.base.RequestMessage;
import sollerix.servers.Servers;
import sollerix.testing.TestEnv;

@RunWith(RobolectricTestRunner.class)
public class WebClientTest {

    /** The setting replaces scheme, host and port of every server address, keeping path and query; unset, nothing changes. */
    @Test
    public void settingRewritesServerAddresses() throws Exception {
        // The test servers' URL is what the rewritten addresses must begin with.
        String server = TestEnv.servers().getUrl();
        assertEquals(server + "/guide/php/get_adventures_by_tag_android.php?tag=a%20b",
                WebClient.serverUrl(new URL("http://203.0.113.10/guide/php/get_adventures_by_tag_android.php?tag=a%20b")).toString());
        assertEquals(server + "/wms/mobileApps/trackUser.php", WebClient.serverUrl(new URL("https://203.0.113.10/wms/mobileApps/trackUser.php")).toString());
        // Any host is rewritten, not only the app's own server, and the query string is kept.
        assertEquals(server + "/?x=1&y=2&zoom=3", WebClient.serverUrl(new URL("http://i9.wikimapia.org/?x=1&y=2&zoom=3")).toString());
        // Opening a connection applies the same rewrite to the URL it connects to.
        assertEquals(server + "/1/0/0.png", WebClient.openConnection(new URL("https://tile.openstreetmap.org/1/0/0.png"), 10, 10,
                WebClient.ActionType.None).getURL().toString());
        // The finally block puts the property back, so later tests still reach the test servers.
        System.clearProperty("sollerix.server");
        try {
            assertEquals("http://www.mapserver.example/map_zip/a_12.map", WebClient.serverUrl(new URL("http://www.mapserver.example/map_zip/a_12.map")).toString());
        } finally {
            System.setProperty("sollerix.server", server);
        }
    }

    /** An answer other than 200 gives Failed; an unreachable server gives NoConnection; either way the listener hears it on the main thread. */
    @Test
    public void errorsReachTheListener() throws Exception {
        Servers servers = TestEnv.servers();
        // The stub answers a missing path with a status other than 200, which gives Failed.
        assertEquals(WebResponse.StatusCodeType.Failed, post("http://www.mapserver.example/no/such/file").getStatusCode());
        // Port 1 on the local host refuses the connection, which gives NoConnection along with a
        // non-empty message.
        System.setProperty("sollerix.server", "http://127.0.0.1:1");
        try {
            WebResponse response = post("http://203.0.113.10/wms/mobileApps/trackUser.php");
            assertEquals(WebResponse.StatusCodeType.NoConnection, response.getStatusCode());
            assertTrue(response.getContent().length() > 0);
        } finally {
            System.setProperty("sollerix.server", servers.getUrl());
        }
        // Percent-encoded UTF-8 bytes are decoded, and a plus becomes a space.
        assertEquals("Ελένη Π", WebClient.decode("%CE%95%CE%BB%CE%AD%CE%BD%CE%B7+%CE%A0"));
        // A percent sign with no digits after it is left as it is.
        assertEquals("100%", WebClient.decode("100%"));
    }

    /**
     * Posts a login message, records the answer and the thread it arrived on, and polls up to 150
     * × 20 ms, idling the main looper each round.
     */
    private static WebResponse post(String url) throws InterruptedException {
        final WebResponse[] answer = new WebResponse[1];
        final Thread[] thread = new Thread[1];
        WebClient client = new WebClient();
        client.setResponseListener(new WebClient.ResponseListener() {
            public void onResponse(WebResponse response) {
                answer[0] = response;
                thread[0] = Thread.currentThread();
            }
        });
        client.post(url, new RequestMessage("anna@mail.gr", "login"));
        for (int i = 0; i < 150 && answer[0] == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The listener must have run on the main looper's thread.
        assertEquals(Looper.getMainLooper().getThread(), thread[0]);
        return answer[0];
    }
}
