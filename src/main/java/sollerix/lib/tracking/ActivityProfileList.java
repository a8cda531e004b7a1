/*
 * Builds one ActivityProfile per activity type, all read through a single writable main database
 * that is closed once the list is filled. When the app feature flag is on, the types come from
 * AdventureList instead of the full enum.
 */
package sollerix.lib.tracking;

import sollerix.lib.AppBase;
import sollerix.lib.database.DatabaseManager;
import sollerix.lib.maps.data.adventures.AdventureList;

import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class ActivityProfileList extends ArrayList<ActivityProfile>
{
    public ActivityProfileList()
    {
        SQLiteDatabase db = DatabaseManager.getMainWritable();
        TrackingActivity.ActivityType[] activities;
        if (AppBase.getInstance().isFeatureEnabled())
            activities = new AdventureList().getActivityTypes();
        else activities = TrackingActivity.ActivityType.values();
        for (TrackingActivity.ActivityType activityType : activities)
            super.add(new ActivityProfile(activityType, db));
        if (db != null)
            db.close();
    }
}
