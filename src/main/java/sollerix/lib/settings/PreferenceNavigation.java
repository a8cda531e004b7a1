package sollerix.lib.settings;

import sollerix.lib.R;
import sollerix.lib.activities.ActivityProfiles;
import sollerix.lib.routing.RouteSelector;
import sollerix.lib.signs.work.WorkDistanceTracker;
import sollerix.lib.tracking.Tracker;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;

/**
 * Navigation settings.
 *
 */
public class PreferenceNavigation extends BasePreferenceFragment {

    /** Shared preferences. */
    private Preferences prefs;

    /** Route selector. */
     private RouteSelector routePref;

    /** Screen pinning option. */
     private CheckBoxPreference screenPinPref;

    /** A threshold to determine if gps situation is good enough for tracking. */
     private ListPreference trackingPdopPref;

    /** A threshold to determine if gps situation is good enough for routing. */
     private ListPreference routingPdopPref;

    /**
     * Updates description for selected route source.
     */
    private void updateRouteSummary() {
        // The summary shows the description of the route source stored in preferences, not the
        // list entry label.
        String source = Preferences.getInstance().getRouteSource().getDescription();
        routePref.setSummary(source);
    }

    /**
     * Opens profile settings.
     */
    private void openProfiles() {
        // Launch profiles activity
        super.startActivity(new Intent(getActivity(), ActivityProfiles.class));
    }

    /**
     * Updates PDOP summary.
     */
    private void updateTrackingPdopSummary() {

        final int value = prefs.getGpsPdopLimitTracking();
        // The summary update and the threshold reload always happen together, so opening this
        // screen also reloads the tracker's thresholds.
        trackingPdopPref.setSummary(buildSummary(R.string.prefs_pdop_accuracy_tracking_desc, Integer.toString(value)));

        // Reload thresholds
        Tracker.loadPdopLimits();
    }

    /**
     * Updates PDOP summary.
     */
    private void updateRoutingPdopSummary() {

        final int value = prefs.getGpsPdopLimitRouting();
        // Same as tracking: every change of this value reloads the tracker thresholds once.
        routingPdopPref.setSummary(buildSummary(R.string.prefs_pdop_accuracy_routing_desc, Integer.toString(value)));

        // Reload thresholds
        Tracker.loadPdopLimits();
    }

    @Override
    protected int getPreferencesResource() {
        return R.xml.preferences_navigation;
    }

    @Override
    protected void onPreferenceValueChanged(SharedPreferences sharedPreferences, String key) {

        if (key.equals("routeSource")) {

            // Route source summary
            updateRouteSummary();

        } else if (key.equals("gps_pdop_limit_tracking")) {

            // PDOP tracking
            updateTrackingPdopSummary();

        } else if (key.equals("gps_pdop_limit_routing")) {

            // PDOP routing
            updateRoutingPdopSummary();

        } else if (key.equals("signReminder") || key.equals("signReminderInterval")) {

            WorkDistanceTracker.loadPreferences();

        }

    }

    @Override
    protected void setupPreferences() {

        // prefs must be set before the PDOP summary updates below, which read it.
        prefs = Preferences.getInstance();

        // Allow screen pinning
        screenPinPref = (CheckBoxPreference) super.findPreference("gps_screen_pin");

        // Disable preference below Android 5.0
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // The option stays visible on older releases but cannot be changed.
            screenPinPref.setEnabled(false);
        }

        // Open profiles window
        super.findPreference("profiles").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                openProfiles();
                return true;
            }

        });

        // Route source
        routePref = (RouteSelector) super.findPreference("routeSource");
        // Later changes arrive through the routeSource key in onPreferenceValueChanged.
        updateRouteSummary();

        // Pdop for tracking
        trackingPdopPref = (ListPreference) super.findPreference("gps_pdop_limit_tracking");
        updateTrackingPdopSummary();

        // Pdop for routing
        routingPdopPref = (ListPreference) super.findPreference("gps_pdop_limit_routing");
        // Together with the tracking update above, opening the screen reloads the thresholds
        // twice.
        updateRoutingPdopSummary();
    }
}
