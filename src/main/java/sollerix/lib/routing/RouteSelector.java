/*
 * Fills a list preference with every route source, the descriptions as entries and the numbers as
 * string values, so the stored value is e.g. "2" for OSRM.
 */
package sollerix.lib.routing;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * Chooses the route source. The value is stored as the source's number, as
 * Preferences.setRouteSource stores it.
 */
public class RouteSelector extends ListPreference {

    public RouteSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSources();
    }

    public RouteSelector(Context context) {
        super(context);
        initSources();
    }

    /**
     * Both constructors run this, so entries and values are set before the preference is shown, in
     * the order of values().
     */
    private void initSources() {
        Route.RouteSource[] sources = Route.RouteSource.values();
        String[] names = new String[sources.length];
        String[] values = new String[sources.length];
        for (int i = 0; i < sources.length; i++) {
            names[i] = sources[i].getDescription();
            values[i] = Integer.toString(sources[i].getValue());
        }
        super.setEntries(names);
        super.setEntryValues(values);
    }
}
