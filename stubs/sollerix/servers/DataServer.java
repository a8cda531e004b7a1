// Stand-in for the app's data server (203.0.113.10): the adventures file of a tag
// (.../php/get_adventures_by_tag_android.php?tag=T gives adventures/T.json of the data folder) and the
// files under /topoguide_apps/ (region data, user manuals, photos), each from the same path in the
// data folder.
package sollerix.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

class DataServer implements HttpHandler {
    private final File data;

    DataServer(File data) {
        this.data = data;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.endsWith("/get_adventures_by_tag_android.php")) {
            String tag = Servers.query(exchange).get("tag");
            if (tag == null || !tag.matches("[\\w.-]+")) {
                Servers.sendText(exchange, 400, "text/plain", "no tag");
                return;
            }
            sendFile(exchange, new File(data, "adventures/" + tag + ".json"), "application/json; charset=utf-8");
        } else if (path.contains("..")) {
            Servers.send(exchange, 403, null, null);
        } else {
            sendFile(exchange, new File(data, path), null);
        }
    }

    private static void sendFile(HttpExchange exchange, File file, String type) throws IOException {
        if (!file.isFile()) {
            Servers.send(exchange, 404, null, null);
            return;
        }
        Servers.send(exchange, 200, type, Servers.read(new FileInputStream(file)));
    }
}
