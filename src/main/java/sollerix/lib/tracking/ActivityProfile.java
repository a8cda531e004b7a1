/*
 * Holds the recording settings for one activity type: time and distance intervals, track color and
 * width, plus weight, speed factor, icon and name, which come from the type alone. Each
 * constructor loads the type's defaults and then, if given a database, overrides the intervals,
 * color and width from the matching row of the profiles table. save writes those five values back,
 * inserting a row the first time and updating it after that. The constructor that takes a database
 * leaves closing it to the caller, while the other one opens and closes its own connection.
 */
package sollerix.lib.tracking;

import sollerix.lib.database.DatabaseManager;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class ActivityProfile {
    private int profileId;
    private int nameRes;
    private int iconRes;
    private int timeInterval;
    private int distanceInterval;
    private int color;
    private int width;
    private double weight;
    private float speedFactor;
    private boolean onFoot;
    private TrackingActivity.ActivityType activityType;

    /**
     * setDistanceInterval enforces this lower bound; values loaded from the type, from the table
     * or through the two-int constructor are not clamped.
     */
    private final int minInterval = 3;

    /**
     * Zero means no stored row is known, so save inserts; load and the first insert set it to the
     * row's _id.
     */
    private long rowId = 0;

    public ActivityProfile(TrackingActivity.ActivityType activityType)
    {
        distanceInterval = minInterval;
        width = 8;
        SQLiteDatabase db = DatabaseManager.getMainWritable();
        // Without a database, the type's defaults are loaded with no stored row.
        load(activityType, db);
        if (db != null)
        {
            db.close();
        }
    }

    public ActivityProfile(TrackingActivity.ActivityType activityType, SQLiteDatabase db) {
        this.distanceInterval = minInterval;
        this.width = 8;
        load(activityType, db);
    }

    private void load(TrackingActivity.ActivityType activityType, SQLiteDatabase db) {
        this.activityType = activityType;
        // Only Hike and Walk count as on foot.
        this.onFoot = this.activityType == TrackingActivity.ActivityType.Hike || this.activityType == TrackingActivity.ActivityType.Walk;
        this.profileId = activityType.getId();
        iconRes = activityType.getIconRes();
        nameRes = activityType.getNameRes();
        timeInterval = activityType.getTimeInterval();
        distanceInterval = activityType.getDistanceInterval();
        color = activityType.getColor();
        weight = activityType.getWeight();
        speedFactor = activityType.getSpeedFactor();
        if (db != null) {
            Cursor cursor = db.rawQuery("select * from profiles where profile_id = " + profileId, null);
            // Only the first matching row is read; with no row, the type defaults stay and rowId
            // stays zero.
            if (cursor.moveToFirst()) {
                rowId = cursor.getLong(cursor.getColumnIndex("_id"));
                timeInterval = cursor.getInt(cursor.getColumnIndex("t_interval"));
                distanceInterval = cursor.getInt(cursor.getColumnIndex("d_interval"));
                color = cursor.getInt(cursor.getColumnIndex("color"));
                width = cursor.getInt(cursor.getColumnIndex("width"));
            }
            cursor.close();
        }
    }

    public ActivityProfile(int tInterval, int dInterval)
    {
        // Hike with a null database gives the Hike defaults and no stored row, so save on such a
        // profile inserts a new row.
        this(TrackingActivity.ActivityType.Hike, null);
        this.timeInterval = tInterval;
        this.distanceInterval = dInterval;
    }

    public void save()
    {
        SQLiteDatabase db = DatabaseManager.getMainWritable();
        ContentValues values = new ContentValues();
        values.put("profile_id", profileId);
        values.put("t_interval", timeInterval);
        values.put("d_interval", distanceInterval);
        values.put("color", color);
        values.put("width", width);
        // The id returned by insert is kept, so every later save updates that row instead of
        // adding another.
        if (rowId == 0)
            rowId = db.insert("profiles", null, values);
        else
            db.update("profiles", values, "_id=" + rowId, null);
        db.close();
    }

    public void setTimeInterval(int timeInterval) {
        this.timeInterval = timeInterval;
    }

    public int getProfileId() {
        return profileId;
    }

    public void setDistanceInterval(int distanceInterval)
    {
        // Example: 1 becomes 3, while 3 and above pass unchanged.
        if (distanceInterval < minInterval) distanceInterval = minInterval;
        this.distanceInterval = distanceInterval;
    }

    public int getNameRes() {
        return nameRes;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getIconRes() {
        return iconRes;
    }

    public int getTimeInterval() {
        return timeInterval;
    }

    public int getDistanceInterval() {
        return distanceInterval;
    }

    public int getColor() {
        return color;
    }

    public int getWidth() {
        return width;
    }

    public double getWeight() {
        return weight;
    }

    public float getSpeedFactor() {
        return speedFactor;
    }

    public boolean isOnFoot()
    {
        return onFoot;
    }
}
