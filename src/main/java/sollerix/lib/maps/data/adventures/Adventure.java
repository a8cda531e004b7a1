package sollerix.lib.maps.data.adventures;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.database.DatabaseManager;
import sollerix.lib.db.base.JsonField;
import sollerix.lib.db.base.JsonMethod;
import sollerix.lib.db.base.RecordBase;
import sollerix.lib.download.GeoBounds;
import sollerix.lib.files.Storage;
import sollerix.lib.maps.data.adventures.tasks.AdventureTasks;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.TrackSnapshot;
import sollerix.lib.tracking.TrackingActivity;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An adventure of the downloaded adventures file: its row in the adventures table (favorite flag
 * and row id) and its route, steps and hints from the file.
 */
public class Adventure extends RecordBase {

    public interface UpdateListener {
        void onAdventureUpdated(Adventure adventure);
    }

    public enum SortType {
        Type(3),
        Region(4);

        private final int value;

        SortType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Unknown values sort by type.
         */
        public static SortType fromValue(int value) {
            for (SortType type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            return Type;
        }
    }

    /**
     * Whether the route ends where it starts; the list shows it as the direction icon.
     */
    public enum LoopType {
        Linear(0, R.drawable.ic_adventure_linear),
        Loop(1, R.drawable.ic_adventure_loop);

        private final int code;
        private final int iconResource;

        LoopType(int code, int iconResource) {
            this.code = code;
            this.iconResource = iconResource;
        }

        public int getIconResource() {
            return iconResource;
        }

        public static LoopType fromCode(int code) {
            for (LoopType type : values()) {
                if (type.code == code) {
                    return type;
                }
            }
            return Linear;
        }
    }

    /**
     * The activity an adventure is made for. The names match TrackingActivity.ActivityType.
     */
    public enum ActivityType {
        Hike(1),
        Walk(2),
        Bike(3),
        Run(4);

        private final int value;

        ActivityType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public int getId() {
            return value;
        }

        public static ActivityType fromValue(int value) {
            for (ActivityType type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            return Hike;
        }

        public static ActivityType fromCode(int code) {
            return fromValue(code);
        }

        public static ActivityType fromTrackingType(TrackingActivity.ActivityType trackingType) {
            for (ActivityType type : values()) {
                if (type.name().equals(trackingType.name())) {
                    return type;
                }
            }
            return Hike;
        }
    }

    /**
     * Start matches only the two ends of the route, Search any of its points.
     */
    public enum NearType {
        Start,
        Search
    }

    public enum Difficulty {
        Easy(1, R.drawable.ic_difficulty_easy),
        Medium(2, R.drawable.ic_difficulty_medium),
        Hard(3, R.drawable.ic_difficulty_hard);

        private final int code;
        private final int iconRes;

        Difficulty(int code, int iconRes) {
            this.code = code;
            this.iconRes = iconRes;
        }

        public int getIconRes() {
            return iconRes;
        }

        /**
         * Codes above 3 count as hard, codes below 1 as easy.
         */
        public static Difficulty fromCode(int code) {
            for (Difficulty difficulty : values()) {
                if (difficulty.code == code) {
                    return difficulty;
                }
            }
            return code > 3 ? Hard : Easy;
        }
    }

    public static class Category {
        private final int id;

        Category(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }

    /**
     * Scales the tracking radii and the speed tolerance for the adventure's activity.
     */
    public static class Profile {
        private final double scale;
        private final float tolerance;

        Profile(double scale, float tolerance) {
            this.scale = scale;
            this.tolerance = tolerance;
        }

        public double getScale() {
            return scale;
        }

        public float getTolerance() {
            return tolerance;
        }
    }

    @JsonField(name = "tn_id")
    private long id;
    @JsonField(name = "type")
    private String type;
    @JsonField(name = "activity")
    private ActivityType activityType;
    @JsonField(name = "loop")
    private LoopType loopType;
    @JsonField(name = "date")
    private long date;
    @JsonField(name = "name_gr")
    private String nameGr;
    @JsonField(name = "descr_gr")
    private String descriptionGr;
    @JsonField(name = "name_en")
    private String nameEn;
    @JsonField(name = "descr_en")
    private String descriptionEn;
    @JsonField(name = "message_gr")
    private String messageGr;
    @JsonField(name = "message_en")
    private String messageEn;
    @JsonField(name = "web_path")
    private String webPath;
    @JsonField(name = "author")
    private String author;
    @JsonField(name = "assistance")
    private int assistance;
    @JsonField(name = "difficulty")
    private int difficulty;
    @JsonField(name = "scenic_value")
    private int scenicValue;
    @JsonField(name = "length")
    private double length;
    @JsonField(name = "ascent_time")
    private long ascentTime;
    @JsonField(name = "descent_time")
    private long descentTime;
    @JsonField(name = "marker")
    private String marker;
    @JsonField(name = "ascent")
    private int ascent;
    @JsonField(name = "descent")
    private int descent;
    @JsonField(name = "maxelev")
    private int maxElevation;
    @JsonField(name = "minelev")
    private int minElevation;
    @JsonField(name = "link_logo")
    private String linkLogo;
    @JsonField(name = "link_ref")
    private String linkRef;
    @JsonField(name = "connections")
    private int connections;
    @JsonField(name = "elev_zones")
    private String elevationZones;
    @JsonField(name = "cat_length")
    private String lengthCategory;
    @JsonField(name = "bbox")
    private String bbox;
    @JsonField(name = "center_lat")
    private double centerLatitude;
    @JsonField(name = "center_lon")
    private double centerLongitude;
    @JsonField(name = "visible")
    private int visible;
    @JsonField(name = "last_update")
    private long lastUpdate;
    @JsonField(name = "photo_update")
    private long photoUpdate;
    @JsonField(name = "subregion_gr")
    private String subregionGr;
    @JsonField(name = "subregion_en")
    private String subregionEn;
    @JsonField(name = "children")
    private int children;
    @JsonField(name = "coast")
    private int coast;
    @JsonField(name = "swim")
    private int swim;
    @JsonField(name = "app_type")
    private int appType;
    @JsonField(name = "app_id")
    private long appId;

    private long rowId;
    private boolean favorite;
    private boolean modified;
    private boolean loading;
    private boolean hasPoints = true;
    private boolean marked;
    private Category category = new Category(11);
    private int variant = 1;
    private GeoBounds bounds;
    // Route length from the start up to each point, in metres; built by prepare().
    private double[] distances;
    private ArrayList<AdventurePoint> points = new ArrayList<>();
    private ArrayList<AdventureStep> steps = new ArrayList<>();
    private ArrayList<AdventureInfo> infos = new ArrayList<>();
    // External ids of the points of interest along the route, and the points once read.
    private ArrayList<String> poiIds = new ArrayList<>();
    private ArrayList<Poi> pois;

    private Adventure() {
    }

    Adventure(JSONObject json) {
        load(json);
    }

    /**
     * Reads a downloaded adventure and stores its row, keeping the stored favorite flag.
     */
    public Adventure(SQLiteDatabase db, JSONObject json) {
        load(json);
        if (db != null && id > 0) {
            save(db, RecordColumns.of(db, "adventures"));
        }
    }

    public Adventure(long id) {
        SQLiteDatabase db = DatabaseManager.getMainReadable();
        init(db, id);
        if (db != null) {
            db.close();
        }
    }

    public Adventure(SQLiteDatabase db, long id) {
        init(db, id);
    }

    private void init(SQLiteDatabase db, long id) {
        load(findJson(readAll(), id));
        this.id = id;
        if (db != null) {
            readState(db);
        }
    }

    /**
     * Reads this adventure's data again from the stored adventures file.
     */
    public void load() {
        JSONObject json = findJson(readAll(), id);
        if (json != null) {
            load(json);
        }
    }

    /**
     * Whether the stored file gave this adventure its route.
     */
    public boolean isDownloaded() {
        return !points.isEmpty();
    }

    /**
     * The "advs" object of the stored adventures file, or null when there is none.
     */
    static JSONObject readAll() {
        return RecordBase.readJsonField(Storage.getFile("adventures"), "advs");
    }

    private static JSONObject findJson(JSONObject advs, long id) {
        if (advs == null) {
            return null;
        }
        JSONObject json = advs.optJSONObject(Long.toString(id));
        if (json != null) {
            return json;
        }
        JSONArray names = advs.names();
        for (int i = 0; names != null && i < names.length(); i++) {
            json = advs.optJSONObject(names.optString(i));
            if (json != null && json.optLong("tn_id") == id) {
                return json;
            }
        }
        return null;
    }

    void readState(SQLiteDatabase db) {
        Cursor cursor = db.rawQuery("select _id, favorite from adventures where tn_id = ?", new String[]{Long.toString(id)});
        if (cursor.moveToFirst()) {
            rowId = cursor.getLong(0);
            favorite = cursor.getInt(1) > 0;
        }
        cursor.close();
    }

    void setState(long rowId, boolean favorite) {
        this.rowId = rowId;
        this.favorite = favorite;
    }

    /**
     * Updates the row of this adventure id, or inserts one. The favorite flag is written only
     * for a new row, so a download never clears it.
     */
    void save(SQLiteDatabase db, Set<String> columns) {
        ContentValues values = RecordColumns.toValues(this, columns);
        String[] args = {Long.toString(id)};
        if (db.update("adventures", values, "tn_id = ?", args) == 0) {
            values.put("favorite", favorite ? 1 : 0);
            rowId = db.insert("adventures", null, values);
        } else {
            readState(db);
        }
    }

    @Override
    public void onLoaded() {
        // type is "category" or "category_variant", for example "11_2".
        String[] parts = sanitize(type).split("_");
        category = new Category(parseInt(parts[0], 11));
        variant = parts.length > 1 ? parseInt(parts[1], 1) : 1;
        bounds = null;
    }

    private static int parseInt(String text, int fallback) {
        try {
            return Integer.parseInt(text.trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    private static JSONArray parseArray(String text) {
        try {
            return new JSONArray(text);
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    /**
     * Each point is [latitude, longitude] or [latitude, longitude, altitude].
     */
    @JsonMethod(name = "points")
    private void readPoints(String value) {
        JSONArray array = parseArray(value);
        points = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONArray point = array.optJSONArray(i);
            if (point != null && point.length() >= 2) {
                points.add(new AdventurePoint(point.optDouble(0), point.optDouble(1), point.optDouble(2, 0.0)));
            }
        }
        distances = null;
        bounds = null;
    }

    @JsonMethod(name = "steps")
    private void readSteps(String value) {
        JSONArray array = parseArray(value);
        steps = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            if (json != null) {
                steps.add(new AdventureStep(json));
            }
        }
        markLastStep();
    }

    @JsonMethod(name = "infos")
    private void readInfos(String value) {
        JSONArray array = parseArray(value);
        infos = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            if (json != null) {
                infos.add(new AdventureInfo(json));
            }
        }
    }

    @JsonMethod(name = "pois")
    private void readPois(String value) {
        JSONArray array = parseArray(value);
        poiIds = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            poiIds.add(array.optString(i));
        }
        pois = null;
    }

    private void markLastStep() {
        for (int i = 0; i < steps.size(); i++) {
            steps.get(i).setLast(i == steps.size() - 1);
        }
    }

    public long getId() {
        return id;
    }

    public long getAdventureId() {
        return id;
    }

    public long getRowId() {
        return rowId;
    }

    public String getName() {
        return resolve(nameGr, nameEn);
    }

    /**
     * english picks the English name, with the Greek one as fallback.
     */
    public String getDisplayName(boolean english) {
        if (!english) {
            return getName();
        }
        return sanitize(nameEn).length() != 0 ? sanitize(nameEn) : sanitize(nameGr);
    }

    public String getDescription() {
        return resolve(descriptionGr, descriptionEn);
    }

    public String getMessage() {
        return resolve(messageGr, messageEn);
    }

    /**
     * The subregion the adventure lies in; the adventures list groups by it.
     */
    public String getRegion() {
        return resolve(subregionGr, subregionEn);
    }

    /**
     * The hints and photos along the route, in file order.
     */
    public List<AdventureInfo> getInfos() {
        return infos;
    }

    public double getLength() {
        return length;
    }

    public long getDuration() {
        return ascentTime;
    }

    public int getAscent() {
        return ascent;
    }

    public int getDescent() {
        return descent;
    }

    /**
     * The trail marking code, as TrailSigns names its sign images.
     */
    public String getSign() {
        return marker;
    }

    public Difficulty getDifficulty() {
        return Difficulty.fromCode(difficulty);
    }

    /**
     * The scenic value, 0 to 5.
     */
    public int getStars() {
        return scenicValue;
    }

    public LoopType getLoopType() {
        return loopType == null ? LoopType.Linear : loopType;
    }

    public LoopType getDirection() {
        return getLoopType();
    }

    public ActivityType getActivityType() {
        return activityType == null ? ActivityType.Hike : activityType;
    }

    public Category getCategory() {
        return category;
    }

    public int getVariant() {
        return variant;
    }

    public int getColor() {
        return TrackingActivity.ActivityType.fromAdventureType(getActivityType()).getColor();
    }

    public Profile getProfile() {
        TrackingActivity.ActivityType type = TrackingActivity.ActivityType.fromAdventureType(getActivityType());
        return new Profile(type.getWeight(), type.getSpeedFactor());
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public int getFavoriteIcon() {
        return favorite ? R.drawable.ic_favorite_on_big : R.drawable.ic_favorite_off_big;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public void setHasPoints(boolean hasPoints) {
        this.hasPoints = hasPoints;
    }

    public void setMarked(boolean marked) {
        this.marked = marked;
    }

    /**
     * The listener hears of updates to this adventure id, whichever instance carries them.
     */
    public void addUpdateListener(UpdateListener listener) {
        AdventureTasks.getInstance().addListener(id, listener);
    }

    public ArrayList<AdventurePoint> getPoints() {
        return points;
    }

    public ArrayList<org.oscim.core.c> getTrackPoints() {
        ArrayList<org.oscim.core.c> result = new ArrayList<>(points.size());
        for (AdventurePoint point : points) {
            result.add(point.getPosition());
        }
        return result;
    }

    public AdventureStep getStep(int index) {
        return index >= 0 && index < steps.size() ? steps.get(index) : null;
    }

    /**
     * The stored points of interest along the route, read once.
     */
    public synchronized List<Poi> getPois() {
        if (pois == null) {
            pois = new ArrayList<>();
            for (String poiId : poiIds) {
                Poi poi = new Poi(poiId);
                if (poi.getId() != 0) {
                    pois.add(poi);
                }
            }
        }
        return pois;
    }

    public List<AdventureRecord> getRecords() {
        return Collections.singletonList(new AdventureRecord(getPois()));
    }

    /**
     * The photo of a hint is the stored file named by its key. A thumbnail is decoded from the
     * same file at a quarter of its size.
     */
    public static File getImageFile(AdventureInfo info, boolean thumbnail) {
        return Storage.getFile(info.getKey());
    }

    /**
     * Null when the photo file is missing or unreadable.
     */
    public BitmapDrawable getImageDrawable(AdventureInfo info, boolean thumbnail) {
        File file = getImageFile(info, thumbnail);
        if (!file.exists()) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = thumbnail ? 4 : 1;
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        return bitmap == null ? null : new BitmapDrawable(AppBase.getAppContext().getResources(), bitmap);
    }

    public AdventurePoint getStartPoint() {
        return points.isEmpty() ? null : points.get(0);
    }

    public AdventurePoint getEndPoint() {
        return points.isEmpty() ? null : points.get(points.size() - 1);
    }

    /**
     * The stored box ("minLat,minLon,maxLat,maxLon"), else the box of the points, else null.
     */
    public GeoBounds getBounds() {
        if (bounds == null) {
            bounds = GeoBounds.fromString(bbox);
            if (bounds == null) {
                for (AdventurePoint point : points) {
                    bounds = GeoBounds.unionWithCoordinate(bounds, point);
                }
            }
        }
        return bounds;
    }

    public boolean isNear(TrackPoint point, double radius) {
        return findNearest(point, radius, NearType.Search) >= 0;
    }

    /**
     * Builds the running route length; every route query calls it.
     */
    public void prepare() {
        int count = points.size();
        if (distances != null && distances.length == count) {
            return;
        }
        double[] result = new double[count];
        for (int i = 1; i < count; i++) {
            result[i] = result[i - 1] + distance(points.get(i - 1), points.get(i));
        }
        distances = result;
    }

    /**
     * The route length from the start to the point at index.
     */
    double distanceAt(int index) {
        prepare();
        return distances[index];
    }

    /**
     * The segment whose span holds this route length; the route needs two points.
     */
    int segmentAt(double covered) {
        prepare();
        int segment = 0;
        while (segment < points.size() - 2 && distances[segment + 1] <= covered) {
            segment++;
        }
        return segment;
    }

    public long getRouteLength() {
        prepare();
        return points.isEmpty() ? (long) length : (long) distances[distances.length - 1];
    }

    /**
     * The index of the nearest point within radius metres, or -1.
     */
    public int findNearest(TrackPoint point, double radius, NearType type) {
        int result = -1;
        if (point == null || points.isEmpty()) {
            return result;
        }
        double best = radius;
        for (int i = 0; i < points.size(); i++) {
            if (type == NearType.Start && i != 0 && i != points.size() - 1) {
                continue;
            }
            double d = distance(point.getLatitude(), point.getLongitude(), points.get(i).getLatitude(), points.get(i).getLongitude());
            if (d < best) {
                best = d;
                result = i;
            }
        }
        return result;
    }

    /**
     * Where the route passes closest to the point, matched over the whole route; null before a
     * segment was matched (segmentIndex below 0) or without a route. The distance it carries runs
     * along the route to the next step, or to the end after the last one.
     */
    public TrackSnapshot getSnapshot(int segmentIndex, TrackPoint point) {
        if (segmentIndex < 0 || point == null || points.size() < 2) {
            return null;
        }
        prepare();
        Projection p = project(point.getLatitude(), point.getLongitude());
        AdventurePoint from = points.get(p.segment);
        AdventurePoint to = points.get(p.segment + 1);
        TrackPoint start = from.getLocation();
        TrackPoint end = to.getLocation();
        TrackPoint current = new TrackPoint(p.latitude, p.longitude);
        current.setAltitude(p.altitude);
        TrackPoint nearest = p.fraction < 0.5 ? from.getLocation() : to.getLocation();
        AdventureStep first = null;
        AdventureStep second = null;
        // the step in force (the last one started at or before this segment) and the next one
        for (AdventureStep step : steps) {
            if (step.getIndex() <= p.segment) {
                first = step;
            } else {
                second = step;
                break;
            }
        }
        // Hints are reported within 50 metres of the current point.
        AdventureInfo hint = null;
        double hintDistance = 50.0;
        for (AdventureInfo info : infos) {
            double d = distance(point.getLatitude(), point.getLongitude(), info.getLatitude(), info.getLongitude());
            if (d < hintDistance) {
                hintDistance = d;
                hint = info;
            }
        }
        // Points of interest of the adventure are reported within 25 metres.
        Poi poi = null;
        double poiDistance = 25.0;
        for (Poi candidate : getPois()) {
            double d = distance(point.getLatitude(), point.getLongitude(), candidate.getLatitude(), candidate.getLongitude());
            if (d < poiDistance) {
                poiDistance = d;
                poi = candidate;
            }
        }
        double covered = distances[p.segment] + p.fraction * (distances[p.segment + 1] - distances[p.segment]);
        double target = second == null ? distances[distances.length - 1] : distances[Math.min(second.getIndex(), distances.length - 1)];
        return new TrackSnapshot(p.segment, p.segment + 1, start, end, current, start.bearingTo(end), nearest,
                point.getTime(), point.getSpeed(), p.altitude, (float) Math.max(0.0, target - covered), first, second, hint, poi);
    }

    /**
     * The nearest point on the route, with the given point's altitude; the point itself without a
     * route.
     */
    public TrackPoint projectPoint(TrackPoint point) {
        if (point == null || points.size() < 2) {
            return point;
        }
        Projection p = project(point.getLatitude(), point.getLongitude());
        TrackPoint result = new TrackPoint(p.latitude, p.longitude);
        result.setAltitude(point.getAltitude());
        return result;
    }

    /**
     * The route length from the start up to the point, which lies on the given segment.
     */
    public long distanceAhead(TrackPoint point, int segmentIndex) {
        if (point == null || segmentIndex < 0 || points.isEmpty()) {
            return 0L;
        }
        prepare();
        int index = Math.min(segmentIndex, points.size() - 1);
        AdventurePoint p = points.get(index);
        return (long) (distances[index] + distance(point.getLatitude(), point.getLongitude(), p.getLatitude(), p.getLongitude()));
    }

    /**
     * From the location to the point at fromIndex, then along the route to its end.
     */
    public long distanceToEnd(Location location, int fromIndex) {
        if (location == null || points.isEmpty()) {
            return 0L;
        }
        prepare();
        int index = Math.max(0, Math.min(fromIndex, points.size() - 1));
        AdventurePoint p = points.get(index);
        double rest = distances[distances.length - 1] - distances[index];
        return (long) (rest + distance(location.getLatitude(), location.getLongitude(), p.getLatitude(), p.getLongitude()));
    }

    /**
     * A copy that runs from the end to the start. Step indexes follow the reversed points.
     */
    public Adventure getReversed() {
        Adventure reversed = (Adventure) copyTo(new Adventure());
        reversed.points = new ArrayList<>(points);
        Collections.reverse(reversed.points);
        reversed.steps = new ArrayList<>();
        for (int i = steps.size() - 1; i >= 0; i--) {
            reversed.steps.add(steps.get(i).reversed(points.size()));
        }
        reversed.markLastStep();
        reversed.infos = infos;
        reversed.poiIds = poiIds;
        reversed.pois = pois;
        reversed.distances = null;
        reversed.bounds = bounds;
        return reversed;
    }

    private static class Projection {
        int segment;
        double fraction;
        double latitude;
        double longitude;
        double altitude;
        double offset = Double.MAX_VALUE;
    }

    /**
     * Nearest point over all segments, on a flat plane around the given point. On a tie the
     * earlier segment wins, so a loop's end matches its first segment.
     */
    private Projection project(double latitude, double longitude) {
        Projection best = new Projection();
        double cos = Math.cos(Math.toRadians(latitude));
        for (int i = 0; i < points.size() - 1; i++) {
            AdventurePoint a = points.get(i);
            AdventurePoint b = points.get(i + 1);
            double ax = (a.getLongitude() - longitude) * cos;
            double ay = a.getLatitude() - latitude;
            double dx = (b.getLongitude() - a.getLongitude()) * cos;
            double dy = b.getLatitude() - a.getLatitude();
            double lengthSquared = dx * dx + dy * dy;
            double t = lengthSquared == 0 ? 0 : Math.max(0, Math.min(1, -(ax * dx + ay * dy) / lengthSquared));
            double lat = a.getLatitude() + t * (b.getLatitude() - a.getLatitude());
            double lon = a.getLongitude() + t * (b.getLongitude() - a.getLongitude());
            double d = distance(latitude, longitude, lat, lon);
            if (d < best.offset) {
                best.offset = d;
                best.segment = i;
                best.fraction = t;
                best.latitude = lat;
                best.longitude = lon;
                best.altitude = a.getAltitude() + t * (b.getAltitude() - a.getAltitude());
            }
        }
        return best;
    }

    private static double distance(AdventurePoint a, AdventurePoint b) {
        return distance(a.getLatitude(), a.getLongitude(), b.getLatitude(), b.getLongitude());
    }

    private static double distance(double lat1, double lon1, double lat2, double lon2) {
        return AdventurePoint.distance(lat1, lon1, lat2, lon2);
    }
}
