/*
 * Defines the way kinds as an enum in which each entry pairs an int value with a title and a
 * description string resource. fromValue turns an int back into its entry.
 */
package sollerix.lib.tracking;

import sollerix.lib.R;

/**
 * The kind of way an adventure step follows.
 */
public class TrackType
{
    public enum TrackTypeEnum
    {
        /**
         * None uses label_null for both its title and its description.
         */
        None(0, R.string.label_null, R.string.label_null),
        Path(1, R.string.track_type_path, R.string.track_type_path_desc),
        Trail(2, R.string.track_type_trail, R.string.track_type_trail_desc),
        DirtRoad(3, R.string.track_type_dirt_road, R.string.track_type_dirt_road_desc),
        Road(4, R.string.track_type_road, R.string.track_type_road_desc),
        Steps(5, R.string.track_type_steps, R.string.track_type_steps_desc);

        private final int value;
        private final int titleRes;
        private final int descriptionRes;

        TrackTypeEnum(int value, int titleRes, int descriptionRes)
        {
            this.value = value;
            this.titleRes = titleRes;
            this.descriptionRes = descriptionRes;
        }

        /**
         * Unknown values give None.
         */
        public static TrackTypeEnum fromValue(int value)
        {
            // Linear search over the six entries. An unknown value such as 9 gives None, the same
            // as 0, so the two cannot be told apart afterwards.
            for (TrackTypeEnum type : values())
                if (type.value == value) return type;
            return None;
        }

        public int getTitle()
        {
            return titleRes;
        }

        public int getDescriptionRes()
        {
            return descriptionRes;
        }

        /**
         * 0: no icon of its own, the caller shows its default.
         */
        public int getIconRes()
        {
            return 0;
        }
    }
}
