// Stand-in for the map servers (www.mapserver.example and the tile hosts of the map sources): tiles
// from the tile folder {z}/{x}/{y}.png, asked as .../{z}/{x}/{y}.png or ?x=&y=&zoom=; a tile deeper
// than the folder holds is cut from its nearest ancestor and scaled up. /map_zip/{map}_{zoom}.map is
// the map pack of the folder's tiles up to that zoom, in the container MapDownloader reads: int total
// size, int header size, header (UTF-8), then per tile int row (y), col (x), zoom, size and the PNG
// data, ended by a row 0.
package sollerix.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

class MapServer implements HttpHandler {
    private static final Pattern TILE = Pattern.compile(".*/(\\d+)/(\\d+)/(\\d+)\\.png");
    private static final Pattern PACK = Pattern.compile("/map_zip/([\\w.-]*)_(\\d+)\\.map");

    private final File tiles;

    MapServer(File tiles) {
        this.tiles = tiles;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Matcher pack = PACK.matcher(path);
        Matcher tile = TILE.matcher(path);
        Map<String, String> query = Servers.query(exchange);
        try {
            if (pack.matches()) {
                Servers.send(exchange, 200, "application/octet-stream", pack(pack.group(1), Integer.parseInt(pack.group(2))));
            } else if (tile.matches()) {
                sendTile(exchange, Integer.parseInt(tile.group(1)), Integer.parseInt(tile.group(2)), Integer.parseInt(tile.group(3)));
            } else if (query.containsKey("x") && query.containsKey("y") && query.containsKey("zoom")) {
                sendTile(exchange, Integer.parseInt(query.get("zoom")), Integer.parseInt(query.get("x")), Integer.parseInt(query.get("y")));
            } else {
                Servers.send(exchange, 404, null, null);
            }
        } catch (NumberFormatException e) {
            Servers.send(exchange, 400, null, null);
        }
    }

    private void sendTile(HttpExchange exchange, int zoom, int x, int y) throws IOException {
        if (zoom < 0 || zoom > 24 || x < 0 || y < 0 || x >= 1 << zoom || y >= 1 << zoom) {
            Servers.send(exchange, 400, null, null);
            return;
        }
        for (int up = 0; up <= zoom; up++) {
            File file = file(zoom - up, x >> up, y >> up);
            if (file.isFile()) {
                byte[] png = Servers.read(new FileInputStream(file));
                Servers.send(exchange, 200, "image/png", up == 0 ? png : cut(png, up, x, y));
                return;
            }
        }
        Servers.send(exchange, 404, null, null);
    }

    /**
     * The part of the ancestor tile (up levels above) that the tile x, y covers, scaled to full size.
     */
    private static byte[] cut(byte[] png, int up, int x, int y) throws IOException {
        BufferedImage source = ImageIO.read(new ByteArrayInputStream(png));
        int size = Math.max(1, source.getWidth() >> up);
        long mask = (1L << up) - 1;
        BufferedImage image = new BufferedImage(source.getWidth(), source.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        int sx = (int) (((x & mask) * source.getWidth()) >> up);
        int sy = (int) (((y & mask) * source.getHeight()) >> up);
        g.drawImage(source, 0, 0, image.getWidth(), image.getHeight(), sx, sy, sx + size, sy + size, null);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private byte[] pack(String map, int maxZoom) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(body);
        for (int zoom = 0; zoom <= Math.min(maxZoom, 24); zoom++) {
            File[] columns = new File(tiles, Integer.toString(zoom)).listFiles();
            for (int i = 0; columns != null && i < columns.length; i++) {
                File[] rows = columns[i].listFiles();
                for (int j = 0; rows != null && j < rows.length; j++) {
                    String name = rows[j].getName();
                    if (!columns[i].getName().matches("\\d+") || !name.matches("\\d+\\.png")) {
                        continue;
                    }
                    int row = Integer.parseInt(name.substring(0, name.length() - 4));
                    // a row 0 ends the pack, so such tiles cannot be in it
                    if (row == 0) {
                        continue;
                    }
                    byte[] png = Servers.read(new FileInputStream(rows[j]));
                    out.writeInt(row);
                    out.writeInt(Integer.parseInt(columns[i].getName()));
                    out.writeInt(zoom);
                    out.writeInt(png.length);
                    out.write(png);
                }
            }
        }
        out.writeInt(0);
        byte[] header = (map + "_" + maxZoom).getBytes("UTF-8");
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        DataOutputStream pack = new DataOutputStream(result);
        pack.writeInt(8 + header.length + body.size());
        pack.writeInt(header.length);
        pack.write(header);
        body.writeTo(pack);
        return result.toByteArray();
    }

    private File file(int zoom, int x, int y) {
        return new File(tiles, zoom + "/" + x + "/" + y + ".png");
    }
}
