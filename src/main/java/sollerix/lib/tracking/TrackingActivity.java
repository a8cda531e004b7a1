package sollerix.lib.tracking;

import sollerix.lib.R;
import sollerix.lib.drawer.DrawerOption;
import sollerix.lib.drawer.DrawerOptions;
import sollerix.lib.maps.data.adventures.Adventure;

/**
 * The kinds of activity a recording can be made for, and the drawer choices built from them.
 */
public class TrackingActivity
{
    /**
     * Each type gives the default GPS intervals (seconds, metres) and track color of its profile,
     * the weight that scales the guidance radii and the speed factor, the highest plausible speed
     * in m/s. The id is the value stored in the preferences, profiles and tracks.
     */
    public enum ActivityType
    {
        Hike(31, R.drawable.ic_activity_hike, R.string.activity_type_hike, 2, 5, 0xFF2E7D32, 1.0, 3.0f),
        Walk(32, R.drawable.ic_activity_walk, R.string.activity_type_walk, 2, 5, 0xFF9E9D24, 1.0, 2.5f),
        Run(33, R.drawable.ic_activity_run, R.string.activity_type_run, 1, 5, 0xFFEF6C00, 1.0, 7.0f),
        Bike(34, R.drawable.ic_activity_bike, R.string.activity_type_bike, 1, 10, 0xFF1565C0, 1.5, 20.0f),
        Car(35, R.drawable.ic_activity_car, R.string.activity_type_car, 1, 20, 0xFFC62828, 3.0, 50.0f),
        Other(0xff, R.drawable.ic_activity_other, R.string.activity_type_other, 2, 5, 0xFF616161, 1.0, 10.0f);

        private final int id;
        private final int iconRes;
        private final int nameRes;
        private final int timeInterval;
        private final int distanceInterval;
        private final int color;
        private final double weight;
        private final float speedFactor;

        ActivityType(int id, int iconRes, int nameRes, int timeInterval, int distanceInterval, int color, double weight,
                     float speedFactor)
        {
            this.id = id;
            this.iconRes = iconRes;
            this.nameRes = nameRes;
            this.timeInterval = timeInterval;
            this.distanceInterval = distanceInterval;
            this.color = color;
            this.weight = weight;
            this.speedFactor = speedFactor;
        }

        /**
         * Unknown values give Hike.
         */
        public static ActivityType fromValue(int value)
        {
            for (ActivityType type : values())
                if (type.id == value) return type;
            return Hike;
        }

        public static ActivityType fromId(int id)
        {
            return fromValue(id);
        }

        /**
         * The type of the same name, else Hike.
         */
        public static ActivityType fromAdventureType(Adventure.ActivityType type)
        {
            if (type != null)
                for (ActivityType activityType : values())
                    if (activityType.name().equalsIgnoreCase(type.name())) return activityType;
            return Hike;
        }

        public int getId()
        {
            return id;
        }

        public int getValue()
        {
            return id;
        }

        public int getIconRes()
        {
            return iconRes;
        }

        public int getNameRes()
        {
            return nameRes;
        }

        public int getTimeInterval()
        {
            return timeInterval;
        }

        public int getDistanceInterval()
        {
            return distanceInterval;
        }

        public int getColor()
        {
            return color;
        }

        public double getWeight()
        {
            return weight;
        }

        public float getSpeedFactor()
        {
            return speedFactor;
        }
    }

    /**
     * Every activity type, with the given one selected.
     */
    public static DrawerOptions getOptions(ActivityType selected)
    {
        return getOptionsFor(ActivityType.values(), selected);
    }

    /**
     * The given types; the selected one is preselected when it is among them, else the first.
     */
    public static DrawerOptions getOptionsFor(ActivityType[] types, ActivityType selected)
    {
        DrawerOptions options = new DrawerOptions();
        for (int i = 0; i < types.length; i++)
        {
            options.add(new DrawerOption(types[i].getId(), types[i].getIconRes(), types[i].getNameRes()));
            if (types[i] == selected) options.setSelectedIndex(i);
        }
        return options;
    }
}
