/*
 * Entry activity for this app; it only names the shared map activity as the map screen to open.
 */
package sollerix.adventures.peloponnese_region;

import sollerix.lib.activities.ActivityMainBase;
import sollerix.lib.activities.ActivityMap;

public class ActivityMain extends ActivityMainBase {

    @Override
    public Class<?> getMapActivityClass() {
        return ActivityMap.class;
    }

}
