/*
 * Builds OSRM-style route requests, turns the JSON answers into Route objects and stores a chosen
 * route, doing network and database work in AsyncTasks. fetchRoutes asks the SolleRix server once
 * per route type with alternatives on and collects every answer. downloadRoute fills in points for
 * a route that has none, from its own source and first answer only, then saves it in one
 * transaction. Both go through request(), which honours the host override of WebClient.serverUrl,
 * and readRoute(), which appends to the route's live point list. The listener is used without a
 * null check, so it must be set.
 */
package sollerix.lib.routing;

import sollerix.lib.utils.FileUtils;
import sollerix.lib.database.DatabaseManager;
import sollerix.lib.net.WebClient;
import sollerix.lib.settings.Preferences;
import sollerix.lib.tracking.TrackPoint;

import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Asks a routing server for routes and stores the chosen one. Both sources answer the OSRM route
 * service: GET {server}/route/v1/{profile}/{lon},{lat};{lon},{lat} gives
 * {"routes":[{"distance":m,"duration":s,"geometry":{"coordinates":[[lon,lat],...]}}]}.
 * The listener is called on the UI thread.
 */
public class RouteFetcher {

    /** The routing servers, by source. */
    static final String SOLLERIX_URL = "https://203.0.113.10/routing";
    /**
     * Used for every source other than SolleRix; either address can have its scheme and host
     * replaced by WebClient.serverUrl.
     */
    static final String OSRM_URL = "https://router.project-osrm.org";

    public interface FetchListener {
        void onRoutesLoaded(RouteList routes);
        void onRouteSaved(Route route);
        void onProgress(int percent);
        void onSavingRoute();
    }

    /**
     * Lets Route.save report progress without knowing about AsyncTask; downloadRoute turns it into
     * percentages.
     */
    interface SaveProgress {
        void onPointSaved(int count, int total);
    }

    private final FetchListener listener;

    public RouteFetcher(FetchListener listener) {
        this.listener = listener;
    }

    /**
     * Loads the routes of every type the SolleRix server offers from start to destination, and
     * hands them to onRoutesLoaded (an empty list when there are none or the server fails).
     */
    public void fetchRoutes(final TrackPoint start, final TrackPoint destination, final int eleLimit, final boolean avoidTolls) {
        new AsyncTask<Void, Void, RouteList>() {
            @Override
            protected RouteList doInBackground(Void... params) {
                RouteList routes = new RouteList();
                // One request per type; a failure for one type is logged and the loop goes on, so
                // the list may hold some types and not others.
                for (Route.RouteType type : Route.RouteType.values()) {
                    try {
                        // Always SolleRix here with alternatives on, so one type can yield several
                        // routes; eleLimit is not part of the request and is only stored on each
                        // route.
                        JSONArray found = request(Route.RouteSource.SolleRix, type, start, destination, true, avoidTolls);
                        // A null array, from a non-200 answer or one without routes, adds nothing
                        // for this type.
                        for (int i = 0; found != null && i < found.length(); i++) {
                            Route route = new Route(type, start, destination);
                            route.setSource(Route.RouteSource.SolleRix);
                            route.eleLimit = eleLimit;
                            route.avoidTolls = avoidTolls;
                            // If readRoute throws midway, this route and the later ones of the
                            // same type are not added.
                            readRoute(route, found.getJSONObject(i));
                            routes.add(route);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return routes;
            }

            @Override
            protected void onPostExecute(RouteList routes) {
                listener.onRoutesLoaded(routes);
            }
        }.execute();
    }

    /**
     * Gets the points of the route from its source when it has none yet, then stores it.
     * onRouteSaved receives the stored route, or null when no route could be had or stored.
     */
    public void downloadRoute(Route route) {
        new AsyncTask<Route, Integer, Route>() {
            @Override
            protected Route doInBackground(Route... params) {
                Route route = params[0];
                try {
                    // Routes from fetchRoutes already carry points and skip the network; a route
                    // without points is fetched from its own source with no alternatives, and only
                    // the first answer is used.
                    if (route.getPoints().size() == 0) {
                        JSONArray found = request(route.getSource(), route.getType(), route.getStart(), route.getDestination(),
                                false, route.avoidTolls);
                        if (found == null || found.length() == 0) {
                            return null;
                        }
                        readRoute(route, found.getJSONObject(0));
                    }
                    // Checked again because an answer's geometry can hold no coordinates.
                    if (route.getPoints().size() == 0) {
                        return null;
                    }

                    SQLiteDatabase db = DatabaseManager.getMainWritable();
                    if (db == null) {
                        return null;
                    }
                    // -1 is a marker that onProgressUpdate turns into onSavingRoute before any
                    // percentage is sent.
                    publishProgress(-1);
                    // The route row and all point rows commit together; if save throws,
                    // endTransaction runs without setTransactionSuccessful, they are rolled back,
                    // and the outer catch returns null.
                    db.beginTransaction();
                    try {
                        route.save(db, new SaveProgress() {
                            @Override
                            public void onPointSaved(int count, int total) {
                                // Integer division: 1 of 3 points gives 33, 3 of 3 gives 100.
                                // total is above 0 because routes without points returned earlier.
                                publishProgress(count * 100 / total);
                            }
                        });
                        db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                        db.close();
                    }
                    return route;
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                // Percentages run from 0 to 100, so only the marker is negative.
                if (values[0] < 0) {
                    listener.onSavingRoute();
                } else {
                    listener.onProgress(values[0]);
                }
            }

            @Override
            protected void onPostExecute(Route route) {
                listener.onRouteSaved(route);
            }
        }.execute(route);
    }

    private static void readRoute(Route route, JSONObject json) throws Exception {
        // A missing distance or duration reads as 0; the duration is cut to whole seconds, e.g.
        // 125.7 becomes 125.
        route.setMeasures((float) json.optDouble("distance", 0), (long) json.optDouble("duration", 0));
        JSONArray coordinates = json.getJSONObject("geometry").getJSONArray("coordinates");
        for (int i = 0; i < coordinates.length(); i++) {
            JSONArray coordinate = coordinates.getJSONArray(i);
            // GeoJSON puts longitude first: [11.57, 48.13] becomes a point at latitude 48.13,
            // longitude 11.57; a third value, when present, is the altitude.
            TrackPoint point = new TrackPoint(coordinate.getDouble(1), coordinate.getDouble(0));
            if (coordinate.length() > 2) {
                point.setAltitude(coordinate.getDouble(2));
            }
            route.getPoints().add(point);
        }
    }

    /**
     * The routes array of the server's answer, null when it has none.
     */
    private static JSONArray request(Route.RouteSource source, Route.RouteType type, TrackPoint start, TrackPoint destination,
                                     boolean alternatives, boolean avoidTolls) throws Exception {
        // Locale.US keeps a dot as decimal mark in the coordinates, and %b writes true or false.
        // Longitude comes before latitude, e.g. a car route starting at latitude 48.1, longitude
        // 11.5 gives a path beginning /route/v1/car/11.500000,48.100000;
        String url = String.format(Locale.US, "%s/route/v1/%s/%.6f,%.6f;%.6f,%.6f?overview=full&geometries=geojson&alternatives=%b",
                source == Route.RouteSource.SolleRix ? SOLLERIX_URL : OSRM_URL, type.getProfile(),
                start.getLongitude(), start.getLatitude(), destination.getLongitude(), destination.getLatitude(), alternatives);
        // tolls are a class of car roads only
        if (avoidTolls && type == Route.RouteType.Car) {
            url += "&exclude=toll";
        }

        // The setting is in seconds; the same value serves as connect and read timeout.
        int timeout = Preferences.getInstance().getConnectionTimeOut() * 1000;
        HttpURLConnection connection = (HttpURLConnection) WebClient.serverUrl(new URL(url)).openConnection();
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        try {
            // Any status other than 200 counts as no routes, as does an answer without a routes
            // array.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            return new JSONObject(new String(FileUtils.readBytes(connection.getInputStream()), "UTF-8")).optJSONArray("routes");
        } finally {
            // Runs on every path, parse failures included, which propagate to the caller.
            connection.disconnect();
        }
    }
}
