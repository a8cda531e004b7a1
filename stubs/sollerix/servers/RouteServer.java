// Stand-in for the routing servers (203.0.113.10/routing and the public OSRM server): answers the OSRM
// route service, GET .../route/v1/{car|bike|foot}/{lon},{lat};{lon},{lat}, with the direct path between
// the two points: its points every 100 m at most, its length on the sphere and the time it takes at
// the profile's speed.
package sollerix.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Locale;

class RouteServer implements HttpHandler {
    private static final double EARTH_RADIUS = 6371008.8;
    private static final double STEP = 100;

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String[] parts = path.substring(path.indexOf("/route/v1/") + "/route/v1/".length()).split("/");
        double speed = parts.length == 2 ? speed(parts[0]) : 0;
        if (speed == 0) {
            sendError(exchange, "InvalidUrl", "expected /route/v1/{car|bike|foot}/{coordinates}");
            return;
        }
        // Only two coordinates are accepted here, unlike the OSRM route service, which also takes
        // intermediate waypoints between the start and the end.
        String[] ends = parts[1].split(";");
        double[] from = ends.length == 2 ? parse(ends[0]) : null;
        double[] to = ends.length == 2 ? parse(ends[1]) : null;
        if (from == null || to == null) {
            sendError(exchange, "InvalidQuery", "expected two coordinates lon,lat;lon,lat");
            return;
        }

        double distance = distance(from, to);
        int steps = Math.max(1, (int) Math.ceil(distance / STEP));
        StringBuilder coordinates = new StringBuilder();
        for (int i = 0; i <= steps; i++) {
            double f = (double) i / steps;
            coordinates.append(i == 0 ? "" : ",").append(String.format(Locale.US, "[%.6f,%.6f]",
                    from[0] + (to[0] - from[0]) * f, from[1] + (to[1] - from[1]) * f));
        }
        // The answer holds only a code and one route whose GeoJSON line runs straight between the
        // ends, whatever the query asks; OSRM follows the road network, adds waypoints and legs,
        // and sends a polyline unless geometries=geojson is requested.
        Servers.sendText(exchange, 200, "application/json; charset=utf-8", String.format(Locale.US,
                "{\"code\":\"Ok\",\"routes\":[{\"distance\":%.1f,\"duration\":%.1f,\"geometry\":{\"type\":\"LineString\",\"coordinates\":[%s]}}]}",
                distance, distance / speed, coordinates));
    }

    /**
     * Metres a second of the profile, 0 for an unknown one.
     */
    private static double speed(String profile) {
        if (profile.equals("car")) {
            return 50 / 3.6;
        } else if (profile.equals("bike")) {
            return 15 / 3.6;
        } else if (profile.equals("foot")) {
            return 5 / 3.6;
        }
        return 0;
    }

    /**
     * {lon, lat}, or null when the text is not a valid position.
     */
    private static double[] parse(String text) {
        String[] values = text.split(",");
        try {
            double lon = Double.parseDouble(values[0]);
            double lat = Double.parseDouble(values[1]);
            return values.length == 2 && Math.abs(lon) <= 180 && Math.abs(lat) <= 90 ? new double[]{lon, lat} : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static double distance(double[] from, double[] to) {
        double lat1 = Math.toRadians(from[1]);
        double lat2 = Math.toRadians(to[1]);
        double dLat = lat2 - lat1;
        double dLon = Math.toRadians(to[0] - from[0]);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    private static void sendError(HttpExchange exchange, String code, String message) throws IOException {
        Servers.sendText(exchange, 400, "application/json; charset=utf-8",
                "{\"code\":\"" + code + "\",\"message\":\"" + message + "\"}");
    }
}
