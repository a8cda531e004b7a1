/*
 * Holds one route with its endpoints, measures, display settings and point list, and moves it
 * between memory and the routes and routepoints tables. A route built in code has its points
 * marked as loaded. One built from a stored id reads only its row and leaves the points to
 * prepare(), so prepare() must run before getPoints or getPath see anything for it. save() writes
 * the row first so its new id can tag every point row, and then records the route as current.
 * Bounds come from the stored row or, failing that, are computed once from the points and kept.
 */
package sollerix.lib.routing;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.database.DatabaseManager;
import sollerix.lib.download.GeoBounds;
import sollerix.lib.tracking.TrackPoint;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * A route from a start point to a destination: a row of routes, its points rows of routepoints.
 * The points of a stored route are read by prepare().
 */
public class Route {

    /**
     * Each source has a fixed number, which is what a setting stores for it; the description is
     * the text RouteSelector lists.
     */
    public enum RouteSource {
        SolleRix(1, "SolleRix"),
        Osrm(2, "OSRM");

        private final int value;
        private final String description;

        RouteSource(int value, String description) {
            this.value = value;
            this.description = description;
        }

        public int getValue() {
            return value;
        }

        public String getDescription() {
            return description;
        }

        /**
         * Used both for new routes and for any number that fromValue does not know.
         */
        public static RouteSource getDefault() {
            return Osrm;
        }

        /**
         * Unknown values, 0 among them, give the default source.
         */
        public static RouteSource fromValue(int value) {
            for (RouteSource source : values()) {
                if (source.value == value) {
                    return source;
                }
            }
            return getDefault();
        }
    }

    /**
     * Each type carries the number stored in the route_type column, the profile placed in the
     * request path, and the string and icon resources the list adapters show.
     */
    public enum RouteType {
        Car(1, "car", R.string.route_type_car, R.drawable.ic_route_car),
        Bicycle(2, "bike", R.string.route_type_bicycle, R.drawable.ic_route_bicycle),
        Foot(3, "foot", R.string.route_type_foot, R.drawable.ic_route_foot);

        private final int value;
        private final String profile;
        private final int titleResource;
        private final int iconResource;

        RouteType(int value, String profile, int titleResource, int iconResource) {
            this.value = value;
            this.profile = profile;
            this.titleResource = titleResource;
            this.iconResource = iconResource;
        }

        public int getValue() {
            return value;
        }

        /**
         * The profile name of the routing server.
         */
        public String getProfile() {
            return profile;
        }

        public int getTitleResource() {
            return titleResource;
        }

        public int getIconResource() {
            return iconResource;
        }

        /**
         * Unknown numbers, 0 among them, fall back to Car; e.g. 2 gives Bicycle and 7 gives Car.
         */
        public static RouteType fromValue(int value) {
            for (RouteType type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            return Car;
        }
    }

    /**
     * The points as map coordinates, for drawing.
     */
    public static class RoutePath {
        private final ArrayList<org.oscim.core.c> points = new ArrayList<org.oscim.core.c>();

        public ArrayList<org.oscim.core.c> getPoints() {
            return points;
        }
    }

    /**
     * Applies to routes built in code; a stored route takes its color and width from its row.
     */
    private static final int DEFAULT_COLOR = 0xFF1565C0;
    private static final float DEFAULT_WIDTH = 6;

    /** The route last saved, the one the map shows. */
    private static Route current;

    private long id;
    private String name = "";
    private long time;
    private long duration;
    private float length;
    private RouteType type = RouteType.Car;
    private RouteSource source = RouteSource.getDefault();
    private TrackPoint start;
    private TrackPoint destination;
    private int color = DEFAULT_COLOR;
    private float width = DEFAULT_WIDTH;
    private boolean favorite;
    private boolean valid = true;
    private GeoBounds bounds;
    /**
     * The live list: RouteFetcher.readRoute appends to it through getPoints, and save, getBounds
     * and getPath read it.
     */
    private final ArrayList<TrackPoint> points = new ArrayList<TrackPoint>();
    /**
     * False only for a route read by id, until prepare() runs; it is what keeps prepare() from
     * loading twice.
     */
    private boolean pointsLoaded;

    /**
     * Package-visible so RouteFetcher can set them; both are written to and read back from the
     * routes row.
     */
    int eleLimit;
    boolean avoidTolls;

    /**
     * A new route stamps the current time and has no stored points to read, so prepare() does
     * nothing for it.
     */
    public Route() {
        time = System.currentTimeMillis();
        pointsLoaded = true;
    }

    public Route(RouteType type, TrackPoint start, TrackPoint destination) {
        this();
        this.type = type;
        this.start = start;
        this.destination = destination;
    }

    /**
     * Reads the stored route with this id. The route stays empty when there is none.
     */
    public Route(long id) {
        // Does not call this(): pointsLoaded stays false so a later prepare() reads the points,
        // and with no matching row every field keeps its declared default and id stays 0.
        SQLiteDatabase db = DatabaseManager.getMainReadable();
        // With no database the route stays empty as well.
        if (db != null) {
            Cursor c = db.rawQuery("select * from routes where _id = ?", new String[] { Long.toString(id) });
            if (c.moveToFirst()) {
                readCursor(c);
            }
            c.close();
            db.close();
        }
    }

    /**
     * Expects every column named here in the row. The 0/1 integer columns become booleans, and
     * route_type goes through fromValue, so an unknown number reads as Car. source is not read and
     * stays at its default.
     */
    private void readCursor(Cursor c) {
        id = c.getLong(c.getColumnIndex("_id"));
        name = c.getString(c.getColumnIndex("name"));
        time = c.getLong(c.getColumnIndex("time"));
        duration = c.getLong(c.getColumnIndex("duration"));
        length = c.getFloat(c.getColumnIndex("length"));
        type = RouteType.fromValue(c.getInt(c.getColumnIndex("route_type")));
        start = new TrackPoint(c.getDouble(c.getColumnIndex("from_lat")), c.getDouble(c.getColumnIndex("from_lng")));
        destination = new TrackPoint(c.getDouble(c.getColumnIndex("to_lat")), c.getDouble(c.getColumnIndex("to_lng")));
        color = c.getInt(c.getColumnIndex("color"));
        eleLimit = c.getInt(c.getColumnIndex("ele_limit"));
        avoidTolls = c.getInt(c.getColumnIndex("avoid_tolls")) != 0;
        width = c.getFloat(c.getColumnIndex("width"));
        favorite = c.getInt(c.getColumnIndex("favorite")) != 0;
        bounds = new GeoBounds(c.getDouble(c.getColumnIndex("min_lat")), c.getDouble(c.getColumnIndex("min_lng")),
                c.getDouble(c.getColumnIndex("max_lat")), c.getDouble(c.getColumnIndex("max_lng")));
    }

    /**
     * Reads the points of a stored route, once.
     */
    public void prepare() {
        if (pointsLoaded) {
            return;
        }
        // Set before the query, so a missing database also counts as loaded and is not tried
        // again.
        pointsLoaded = true;
        SQLiteDatabase db = DatabaseManager.getMainReadable();
        if (db != null) {
            // Ordering by _id gives back the points in the order save() inserted them, one row at
            // a time in list order.
            Cursor c = db.rawQuery("select lat, lng, alt, speed from routepoints where route_id = ? order by _id",
                    new String[] { Long.toString(id) });
            while (c.moveToNext()) {
                // Columns are read by position in the select list: lat, lng, alt, then speed.
                TrackPoint point = new TrackPoint(c.getDouble(0), c.getDouble(1), c.getDouble(2));
                point.setSpeed(c.getFloat(3));
                points.add(point);
            }
            c.close();
            db.close();
        }
    }

    /**
     * Writes the route row, then its points, and makes it the current route.
     */
    long save(SQLiteDatabase db, RouteFetcher.SaveProgress progress) {
        // getBounds() is used without a null check, so the route needs stored bounds or at least
        // one point; RouteFetcher.downloadRoute only saves routes that have points.
        GeoBounds box = getBounds();
        ContentValues cv = new ContentValues();
        cv.put("name", name);
        cv.put("time", time);
        cv.put("duration", duration);
        cv.put("length", length);
        cv.put("route_type", type.getValue());
        cv.put("from_lat", start.getLatitude());
        cv.put("from_lng", start.getLongitude());
        cv.put("to_lat", destination.getLatitude());
        cv.put("to_lng", destination.getLongitude());
        cv.put("color", color);
        cv.put("ele_limit", eleLimit);
        cv.put("avoid_tolls", avoidTolls ? 1 : 0);
        cv.put("width", width);
        // A saved route always starts visible and unchecked.
        cv.put("visible", 1);
        cv.put("checked", 0);
        cv.put("favorite", favorite ? 1 : 0);
        cv.put("max_lat", box.getMaxLatitude());
        cv.put("min_lat", box.getMinLatitude());
        cv.put("max_lng", box.getMaxLongitude());
        cv.put("min_lng", box.getMinLongitude());
        // The row id from insert tags each point row below, which is why the route row must go in
        // first.
        id = db.insert("routes", null, cv);

        for (int i = 0; i < points.size(); i++) {
            TrackPoint point = points.get(i);
            ContentValues pv = new ContentValues();
            pv.put("route_id", id);
            pv.put("lat", point.getLatitude());
            pv.put("lng", point.getLongitude());
            pv.put("alt", point.getAltitude());
            pv.put("speed", point.getSpeed());
            pv.put("direction_id", 0);
            db.insert("routepoints", null, pv);
            // Reported after each insert with a 1-based count; e.g. the 50th of 200 points gives
            // onPointSaved(50, 200).
            progress.onPointSaved(i + 1, points.size());
        }

        // Only reached when every insert call has returned; a throw on the way leaves the previous
        // current route in place.
        current = this;
        return id;
    }

    public static Route getCurrent() {
        return current;
    }

    /**
     * Starts the map tile download for the area of the route.
     */
    public void downloadTiles(Activity activity) {
        // The intent comes from the app instance; this method only adds the boundary extra.
        Intent intent = AppBase.getInstance().getTileDownloadIntent();
        GeoBounds box = getBounds();
        // Without stored bounds or points there is no box, and the download starts with no
        // boundary extra.
        if (box != null) {
            intent.putExtra("args_boundary", box.toString());
        }
        activity.startService(intent);
    }

    /**
     * The id the map opens the route by (extra ROUTE_COMMAND).
     */
    public long getCommand() {
        return id;
    }

    /**
     * Taken from the points when the route has none stored; null without points.
     */
    public GeoBounds getBounds() {
        // Computed once and cached in bounds, so points added later do not widen it. The start
        // values are the far opposite ends of each range, so the first point sets both minimum and
        // maximum.
        if (bounds == null && points.size() > 0) {
            double minLat = 90, minLon = 180, maxLat = -90, maxLon = -180;
            for (TrackPoint point : points) {
                minLat = Math.min(minLat, point.getLatitude());
                minLon = Math.min(minLon, point.getLongitude());
                maxLat = Math.max(maxLat, point.getLatitude());
                maxLon = Math.max(maxLon, point.getLongitude());
            }
            // E.g. points (48.1, 11.5) and (48.3, 11.2) give minimum 48.1/11.2 and maximum
            // 48.3/11.5.
            bounds = new GeoBounds(minLat, minLon, maxLat, maxLon);
        }
        return bounds;
    }

    public RoutePath getPath() {
        // Builds a new path on each call from the points as they are now; later additions need
        // another call.
        RoutePath path = new RoutePath();
        for (TrackPoint point : points) {
            path.getPoints().add(new org.oscim.core.c(point.getLatitude(), point.getLongitude()));
        }
        return path;
    }

    public ArrayList<TrackPoint> getPoints() {
        return points;
    }

    /**
     * Package-visible; RouteFetcher sets these from the server answer.
     */
    void setMeasures(float length, long duration) {
        this.length = length;
        this.duration = duration;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public RouteType getType() {
        return type;
    }

    public RouteSource getSource() {
        return source;
    }

    public void setSource(RouteSource source) {
        this.source = source;
    }

    public TrackPoint getStart() {
        return start;
    }

    public TrackPoint getDestination() {
        return destination;
    }

    /** In metres. */
    public float getLength() {
        return length;
    }

    /** In seconds. */
    public long getDuration() {
        return duration;
    }

    public int getColor() {
        return color;
    }

    public float getWidth() {
        return width;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }
}
