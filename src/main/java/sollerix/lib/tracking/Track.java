/*
 * Represents one recorded GPS track: its summary fields, display settings and a TrackPointList of
 * points. A Track is built in one of four ways: new with a generated name and start time, around a
 * given point list, from a row of the "tracks" table, or from a Parcel. computeStats walks the
 * points once to fill in distance, altitude, grade, speed and accuracy figures. saveTrack then
 * writes those figures as a row, and save writes each point against the returned row id.
 * loadPoints reads points back by id, so the id must be set first. Bounds are computed lazily from
 * the points and cached for isNear.
 */
package sollerix.lib.tracking;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.database.DatabaseManager;
import sollerix.lib.download.GeoBounds;
import sollerix.lib.gps.filter.GpsSmoother;
import sollerix.lib.settings.Preferences;
import sollerix.lib.signs.Sign;
import sollerix.lib.signs.Work;
import sollerix.lib.utils.DateTime;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

public class Track implements Parcelable {

    private static long instanceCount = 0;

    /**
     * Starting value for width; setWidth enforces its own lower limit of 5, not this value.
     */
    public final int baseWidth = 8;

    private long id;
    private long projectId;
    private String name;
    private int activityType;
    private int adventureType;
    private int difficulty;
    private long route;
    private long time;
    private long duration;
    private long adventure;
    private float averageSpeed;
    private float maxSpeed;
    private float minSpeed;
    private double minAltitude;
    private double maxAltitude;
    private double ascent;
    private double descent;
    private float distance;
    private float distance3d;
    private double minGrade;
    private double maxGrade;
    private float minAccuracy;
    private float maxAccuracy;
    private double minVerticalSpeed;
    private double maxVerticalSpeed;
    private int pointsCount;
    private boolean visible = true;
    private boolean checked;
    private boolean closed;
    private boolean favorite;
    private int color = DEFAULT_COLOR;
    private int width = baseWidth;
    private Shared.TrackColor colorStyle = Shared.TrackColor.Solid;
    /**
     * Guards computeStats so the full pass over the points runs once per instance.
     */
    private boolean statsComputed;

    private TrackPointList points = new TrackPointList();

    private GeoBounds mapArea;

    /**
     * Parcelable factory used by Android to rebuild a Track through the private Parcel
     * constructor.
     */
    public static final Creator<Track> CREATOR = new Creator<Track>() {
        @Override
        public Track createFromParcel(Parcel source) {
            return new Track(source);
        }

        @Override
        public Track[] newArray(int size) {
            return new Track[size];
        }
    };

    public static final int DEFAULT_COLOR = Color.argb(255, 0, 92, 230);

    /**
     * Field initializers run before this body, so the point list starts empty and the colour,
     * width and style hold their defaults.
     */
    public Track() {
        maxAltitude = 0;
        minAltitude = 0;
        visible = true;

        //
        //  generate track's default name:
        //
        Context context = AppBase.getAppContext();
        DateTime now = new DateTime();
        // Slashes, spaces and colons in the formatted date become underscores, so the name
        // contains only the app name, digits, letters and underscores.
        String nameDate = now.format(context).replace("/", "_").replace(" ", "_").replace(":", "_");
        name = context.getString(R.string.app_name_en) + "_" + nameDate;

        //
        //  set track beginning time:
        //
        time = now.getMillis();
    }

    public Track(TrackPointList pointsList, int trackColor) {
        points = pointsList;
        color = trackColor;
        setActivityType((int) Tracker.trackTolerance);
        colorStyle = Preferences.getInstance().getTrackColor();
    }

    /**
     * Only the points are loaded here; the name and summary fields keep their field defaults, so
     * the name is null.
     */
    public Track(long trackId) {
        load(trackId);
    }

    /**
     * Reads every summary column by name. The booleans count as true only when the stored value is
     * exactly 1. Values such as width come straight from the row, bypassing the clamp in setWidth.
     */
    public Track(Cursor cursor) {
        id = cursor.getLong(cursor.getColumnIndex("_id"));
        name = cursor.getString(cursor.getColumnIndex("name"));
        time = cursor.getLong(cursor.getColumnIndex("time"));
        duration = cursor.getLong(cursor.getColumnIndex("duration"));
        adventure = cursor.getLong(cursor.getColumnIndex("adventure"));
        activityType = cursor.getInt(cursor.getColumnIndex("act_type"));
        adventureType = cursor.getInt(cursor.getColumnIndex("adv_type"));
        difficulty = cursor.getInt(cursor.getColumnIndex("track_type_dif"));
        pointsCount = cursor.getInt(cursor.getColumnIndex("points_count"));
        adventure = cursor.getLong(cursor.getColumnIndex("adventure"));
        route = cursor.getLong(cursor.getColumnIndex("route"));
        averageSpeed = cursor.getFloat(cursor.getColumnIndex("speed"));
        maxSpeed = cursor.getFloat(cursor.getColumnIndex("speed_max"));
        minSpeed = cursor.getFloat(cursor.getColumnIndex("speed_min"));
        distance = cursor.getFloat(cursor.getColumnIndex("distance"));
        distance3d = cursor.getFloat(cursor.getColumnIndex("distance3d"));
        maxAltitude = cursor.getDouble(cursor.getColumnIndex("alt_max"));
        minAltitude = cursor.getDouble(cursor.getColumnIndex("alt_min"));
        ascent = cursor.getDouble(cursor.getColumnIndex("alt_asc"));
        descent = cursor.getDouble(cursor.getColumnIndex("alt_desc"));
        color = cursor.getInt(cursor.getColumnIndex("color"));
        width = cursor.getInt(cursor.getColumnIndex("width"));
        visible = cursor.getInt(cursor.getColumnIndex("visible")) == 1;
        checked = cursor.getInt(cursor.getColumnIndex("checked")) == 1;
        closed = cursor.getInt(cursor.getColumnIndex("closed")) == 1;
        favorite = cursor.getInt(cursor.getColumnIndex("favorite")) == 1;
        colorStyle = Shared.TrackColor.fromValue(cursor.getInt(cursor.getColumnIndex("color_style")));
        projectId = cursor.getLong(cursor.getColumnIndex("project_id"));
    }

    private Track(Parcel parcel) {
        readFromParcel(parcel);
    }

    /**
     * Double.MAX_VALUE marks each bound as unset until the first point fills it. Later points only
     * widen the range: latitudes 40.1, 40.3, 40.2 give min 40.1 and max 40.3. With no points, all
     * four bounds stay at Double.MAX_VALUE.
     */
    private void computeBounds() {
        double minLat = Double.MAX_VALUE;
        double maxLat = Double.MAX_VALUE;
        double minLng = Double.MAX_VALUE;
        double maxLng = Double.MAX_VALUE;

        for (TrackPoint point : points) {
            if (minLat == Double.MAX_VALUE)
                minLat = point.getLatitude();
            else if (minLat > point.getLatitude())
                minLat = point.getLatitude();

            if (maxLat == Double.MAX_VALUE)
                maxLat = point.getLatitude();
            else if (maxLat < point.getLatitude())
                maxLat = point.getLatitude();

            if (minLng == Double.MAX_VALUE)
                minLng = point.getLongitude();
            else if (minLng > point.getLongitude())
                minLng = point.getLongitude();

            if (maxLng == Double.MAX_VALUE)
                maxLng = point.getLongitude();
            else if (maxLng < point.getLongitude())
                maxLng = point.getLongitude();
        }
        mapArea = new GeoBounds(minLat, minLng, maxLat, maxLng);
    }

    // Maps the unset min/max markers back to zero.
    private double sanitize(double num) {

        if (num == Double.MAX_VALUE)
            num = 0;
        else if (num == -Double.MAX_VALUE)
            num = 0;

        return num;
    }

    public static void release() {
        instanceCount--;
    }

    public double getMinAltitude() {
        return minAltitude;
    }

    public double getAscent() {
        return ascent;
    }

    public double getDescent() {
        return descent;
    }


    public boolean isVisible() {
        return visible;
    }

    public void toggleVisible() {
        visible = !visible;
    }

    public boolean isChecked() {
        return checked;
    }


    public void toggleChecked() {
        checked = !checked;
    }

    public TrackPointList getPoints() {
        return points;
    }

    /**
     * The bounds are computed on first use and then kept, so later changes to points, for example
     * from simplifyPoints or loadPoints, do not refresh them.
     */
    public GeoBounds getBounds() {
        if (mapArea == null)
            computeBounds();

        return mapArea;
    }

    /**
     * The track row is written first because its id is the foreign key passed to each point's
     * save. The listener, if given, is called after each point with the total and a counter
     * running from 1 to size.
     */
    public long save(SQLiteDatabase db, boolean savePoints, ProgressListener progress) {
        long id = saveTrack(db);

        if (savePoints) {
            int size = points.size();
            int counter = 0;

            for (TrackPoint point : points) {
                point.save(db, id);

                counter++;
                if (progress != null)
                    progress.onProgress(size, counter);
            }
        }
        return id;
    }


    /**
     * Runs at most once per instance: later calls return at once, even with a different
     * speedLimit. On an empty list it returns after the resets, so the min fields keep MAX_VALUE
     * and the max fields keep -MAX_VALUE, and the altitudes are not passed through sanitize.
     */
    public void computeStats(float speedLimit) {
        if (statsComputed)
            return;
        statsComputed = true;

        // Every total and extreme is reset before the early return, so an empty track also ends up
        // with zero distances and speeds.
        distance = 0;
        distance3d = 0;

        averageSpeed = 0;
        maxSpeed = 0;
        minSpeed = 0;

        maxAltitude = -Double.MAX_VALUE;
        minAltitude = Double.MAX_VALUE;

        ascent = 0;
        descent = 0;

        maxAccuracy = Float.MIN_VALUE;
        minAccuracy = Float.MAX_VALUE;

        minGrade = Double.MAX_VALUE;
        maxGrade = -Double.MAX_VALUE;

        minVerticalSpeed = Double.MAX_VALUE;
        maxVerticalSpeed = -Double.MAX_VALUE;

        if (points.size() == 0)
            return;

        TrackPoint previousPoint = null;

        for (TrackPoint point : points) {
            if (previousPoint != null) {
                // A NaN distance skips the 2D and 3D totals for this step, but ascent, descent and
                // vertical speed are still updated below.
                float dist = previousPoint.distanceTo(point);
                if (!Float.isNaN(dist)) {
                    point.setDistance(dist);
                    distance += (dist);

                    double altDelta = point.getAltitude() - previousPoint.getAltitude();

                    // A zero-length step adds nothing to the 3D total, even if the altitude
                    // changed.
                    if (dist != 0) {
                        double distsq = Math.pow(dist, 2);
                        double altsq = Math.pow(Math.abs(altDelta), 2);

                        float dist3 = (float) Math.sqrt(distsq + altsq);
                        // Caps steps whose climb dominates the horizontal move. For example, dist
                        // 10 and altDelta 30 give sqrt(100 + 900) ≈ 31.6, which is more than 20,
                        // so only 10 is added. With altDelta 5, sqrt(125) ≈ 11.2 is kept.
                        if (dist3 > (dist * 2))
                            dist3 = dist;

                        distance3d += dist3;
                    }
                }

                double alt = previousPoint.getAltitude() - point.getAltitude();

                // alt is the drop from the previous point: a positive value is a descent.
                if (alt > 0)
                    descent += alt;
                else
                    ascent -= alt;

                // Grade is in percent and counts a drop as positive: falling 2 over 20 gives 10.
                // Steps of 5 or less are left out so small distances cannot inflate the ratio. A
                // NaN dist also fails this test.
                if (dist > 5) {
                    double grade = (alt * 100) / dist;
                    if (minGrade > grade)
                        minGrade = grade;
                    if (maxGrade < grade)
                        maxGrade = grade;
                }

                long timeDelta = point.getTime() - previousPoint.getTime();
                // The time delta is in milliseconds, so multiplying by 1000 gives altitude units
                // per second. A drop of 3 over 1500 ms gives 2.0. Equal or backwards timestamps
                // are skipped to avoid dividing by zero or flipping the sign.
                if (timeDelta > 0) {
                    double vertSpeed = alt * 1000 / timeDelta;
                    if (minVerticalSpeed > vertSpeed)
                        minVerticalSpeed = vertSpeed;
                    if (maxVerticalSpeed < vertSpeed)
                        maxVerticalSpeed = vertSpeed;
                }
            }

            // Altitude and accuracy extremes include the first point, which has no previous step.
            if (maxAltitude < point.getAltitude()) {
                maxAltitude = point.getAltitude();
            }

            if (minAltitude > point.getAltitude()) {
                minAltitude = point.getAltitude();
            }

            if (maxAccuracy < point.getAccuracy()) {
                maxAccuracy = point.getAccuracy();
            }

            if (minAccuracy > point.getAccuracy()) {
                minAccuracy = point.getAccuracy();
            }

            // A speed counts only if the point reports one, its vertical accuracy is under 10 and
            // the speed is above 0.1. Only the maximum is also held to speedLimit.
            if (point.hasSpeed()) {
                if (point.getVerticalAccuracy() < 10 && point.getSpeed() > 0.1f) {
                    if (maxSpeed < point.getSpeed() && point.getSpeed() <= speedLimit) {
                        maxSpeed = point.getSpeed();
                    }

                    // A minSpeed of 0 means no qualifying speed has been seen yet, so the first
                    // qualifying speed replaces it.
                    if (minSpeed == 0) {
                        minSpeed = point.getSpeed();
                    } else if (minSpeed > point.getSpeed()) {
                        minSpeed = point.getSpeed();
                    }
                }
            }
            previousPoint = point;
        }

        // Only the altitudes are sanitized. A grade or vertical speed that was never updated (for
        // example, when no step is longer than 5) keeps its MAX_VALUE or -MAX_VALUE marker.
        maxAltitude = sanitize(maxAltitude);
        minAltitude = sanitize(minAltitude);

        // Duration is set only when there are at least two points; otherwise it keeps its earlier
        // value. Point times are in milliseconds and duration is stored in seconds. For example,
        // 600000 ms over 1200 of distance gives 600 and an average of 2.0.
        if (points.size() > 1) {
            duration = (points.get(points.size() - 1).getTime() - points.get(0).getTime()) / 1000;
            if (duration > 0)
                averageSpeed = distance / duration;
        }
    }

    public void setActivityType(int value)
    {
        activityType = value;
    }

    /**
     * Opens the main database, sets id and loads the points in ascending order, then closes the
     * database. No track row fields are read.
     */
    public void load(long trackId) {
        SQLiteDatabase db = DatabaseManager.getMainWritable();
        loadPoints(db, trackId);
        db.close();
    }

    public void setColorStyle(Shared.TrackColor value)
    {
        colorStyle = value;
    }

    public void loadPoints(SQLiteDatabase db)
    {
        loadPoints(db, false);
    }

    public void loadPoints(SQLiteDatabase db, long trackId) {
        id = trackId;
        loadPoints(db);
    }

    public void loadPoints(SQLiteDatabase db, long trackId, boolean reverse) {
        id = trackId;
        loadPoints(db, reverse);
    }

    /**
     * The query selects points by the current id. The id is a long, so only a number is placed
     * into the SQL text. Order follows insertion by _id, reversed when asked.
     */
    public void loadPoints(SQLiteDatabase db, boolean reverse) {
        String sql = "select * from trackpoints where track_id = " + id + " order by _id";

        if (reverse)
            sql = sql + " desc";

        Cursor cursor = db.rawQuery(sql, null);

        points.loadFromCursor(cursor, id);
        cursor.close();
    }

    /**
     * Must read fields in exactly the order writeToParcel writes them. favorite, projectId,
     * colorStyle, pointsCount and the points are not carried, so a rebuilt copy has their field
     * defaults.
     */
    public void readFromParcel(Parcel src) {
        id = src.readLong();
        name = src.readString();
        activityType = src.readInt();
        adventureType = src.readInt();
        difficulty = src.readInt();
        route = src.readLong();
        time = src.readLong();
        duration = src.readLong();
        adventure = src.readLong();
        averageSpeed = src.readFloat();
        minSpeed = src.readFloat();
        maxSpeed = src.readFloat();
        minAltitude = src.readDouble();
        maxAltitude = src.readDouble();
        ascent = src.readDouble();
        descent = src.readDouble();
        distance = src.readFloat();
        distance3d = src.readFloat();
        closed = src.readInt() == 1;
        checked = src.readInt() == 1;
        visible = src.readInt() == 1;
        color = src.readInt();
        width = src.readInt();
    }

    public void setName(String value)
    {
        name = value;
    }

    /**
     * With onlySave false, smoothing is skipped when the app config supports signs and uses the
     * simple sign type. Otherwise points are replaced by the smoothed list, and pointsCount is set
     * to the new size.
     */
    public void simplifyPoints(boolean onlySave)
    {
        if (!onlySave && Shared.AppConfig.isSupportsSigns() && Shared.AppConfig.getSignType() == Sign.Type.Simple)
            return;

        points = GpsSmoother.smooth(points);
        pointsCount = points.size();
    }

    /**
     * The cached bounds, enlarged by minDistance, act as a quick reject. Only when the target lies
     * inside them are points scanned one by one, returning on the first point strictly closer than
     * minDistance.
     */
    public boolean isNear(TrackPoint targetPoint, int minDistance)
    {
        GeoBounds area = getBounds().enlargedByMeters(minDistance);

        if (area.containsPoint(targetPoint))
        {
            for (TrackPoint point : points)
            {
                if (point.distanceTo(targetPoint) < minDistance)
                    return true;
            }
        }
        return false;
    }

    /**
     * A new track has id 0. On insert it takes the current project id, and the id returned by
     * SQLiteDatabase.insert is stored, which is -1 if the insert fails. Later calls update the row
     * whose _id matches.
     */
    public long saveTrack(SQLiteDatabase db)
    {
        ContentValues values = new ContentValues();

        if (id == 0)
            projectId = Work.currentId();

        values.put("name", name);
        values.put("time", time);
        values.put("duration", duration);
        values.put("adventure", adventure);
        values.put("act_type", activityType);
        values.put("adv_type", adventureType);
        values.put("track_type_dif", difficulty);
        values.put("points_count", pointsCount);
        values.put("route", 0);
        values.put("speed", averageSpeed);
        values.put("speed_max", maxSpeed);
        values.put("speed_min", minSpeed);
        values.put("distance", distance);
        values.put("distance3d", distance3d);
        values.put("alt_max", maxAltitude);
        values.put("alt_min", minAltitude);
        values.put("alt_asc", ascent);
        values.put("alt_desc", descent);
        values.put("color", color);
        values.put("width", width);
        values.put("visible", visible ? 1 : 0);
        values.put("checked", checked ? 1 : 0);
        values.put("closed", 1);
        values.put("favorite", favorite ? 1 : 0);
        values.put("color_style", colorStyle.getValue());
        values.put("project_id", projectId);

        if (id == 0)
            id = db.insert("tracks", null, values);
        else
            db.update("tracks", values,"_id=" + id, null);

        return id;
    }

    public void simplify()
    {
        simplifyPoints(false);
    }

    public void setMaxSpeed(float value)
    {
        maxSpeed = value;
    }

    public void setAdventureType(int value)
    {
        adventureType = value;
    }

    public void setAdventure(long value)
    {
        adventure = value;
    }

    public void setFavorite(boolean value)
    {
        favorite = value;
    }

    public long getProjectId()
    {
        return projectId;
    }

    public void setVisible(boolean value)
    {
        visible = value;
    }

    public void setMinSpeed(float value)
    {
        minSpeed = value;
    }

    public void setDifficulty(int value)
    {
        difficulty = value;
    }

    public long getId()
    {
        return id;
    }

    public void setChecked(boolean value)
    {
        checked = value;
    }

    public void setColor(int value)
    {
        color = value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getName() {
        return name;
    }

    public void setClosed(boolean value)
    {
        closed = value;
    }

    /**
     * Widths below 5 are raised to 5, so 3 becomes 5. Values of 5 and above are kept.
     */
    public void setWidth(int value)
    {
        if (value < 5)
            value = 5;
        width = value;
    }

    public boolean isFavorite()
    {
        return favorite;
    }

    public long getTime2()
    {
        return time;
    }

    public int getActivityType()
    {
        return activityType;
    }

    public int getAdventureType()
    {
        return adventureType;
    }

    public int getDifficulty()
    {
        return difficulty;
    }

    /**
     * A pointsCount of 0 is treated as not set, so the size of the loaded point list is returned
     * instead.
     */
    public int getPointsCount()
    {
        if (pointsCount == 0)
            return points.size();
        else
            return pointsCount;
    }

    public long getDuration()
    {
        return duration;
    }

    public float getAverageSpeed()
    {
        return averageSpeed;
    }

    public float getMaxSpeed()
    {
        return maxSpeed;
    }

    public float getMinSpeed()
    {
        return minSpeed;
    }

    public int getColor()
    {
        return color;
    }

    public Shared.TrackColor getColorStyle()
    {
        return colorStyle;
    }

    public float getMinAccuracy()
    {
        return minAccuracy;
    }

    public float getMaxAccuracy()
    {
        return maxAccuracy;
    }

    public double getMinGrade()
    {
        return minGrade;
    }

    public double getMaxGrade()
    {
        return maxGrade;
    }

    public double getMinVerticalSpeed()
    {
        return minVerticalSpeed;
    }

    public double getMaxVerticalSpeed()
    {
        return maxVerticalSpeed;
    }

    /**
     * The write order here defines the Parcel layout that readFromParcel depends on; add or
     * reorder fields in both together.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeLong(id);
        parcel.writeString(name);
        parcel.writeInt(activityType);
        parcel.writeInt(adventureType);
        parcel.writeInt(difficulty);
        parcel.writeLong(route);
        parcel.writeLong(time);
        parcel.writeLong(duration);
        parcel.writeLong(adventure);
        parcel.writeFloat(averageSpeed);
        parcel.writeFloat(minSpeed);
        parcel.writeFloat(maxSpeed);
        parcel.writeDouble(minAltitude);
        parcel.writeDouble(maxAltitude);
        parcel.writeDouble(ascent);
        parcel.writeDouble(descent);
        parcel.writeFloat(distance);
        parcel.writeFloat(distance3d);
        parcel.writeInt(closed ? 1 : 0);
        parcel.writeInt(checked ? 1 : 0);
        parcel.writeInt(visible ? 1 : 0);
        parcel.writeInt(color);
        parcel.writeInt(width);
    }

    public int getWidth()
    {
        return width;
    }

    public float getDistance()
    {
        return distance;
    }

    public double getMaxAltitude()
    {
        return maxAltitude;
    }

    /**
     * Receives the total point count and how many points have been saved so far during save.
     */
    public interface ProgressListener {
        void onProgress(int size, int counter);
    }
}
