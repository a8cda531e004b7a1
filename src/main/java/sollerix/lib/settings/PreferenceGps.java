/*
 * Builds the GPS settings screen: summaries for the time interval, distance interval, track
 * generalization, unit system and speed system, plus a color picker for the tracking pointer.
 * setupPreferences caches the Preferences instance in prefs and looks up each ListPreference
 * before filling its summary. updateUnits and updateSpeedSummary read prefs, so they depend on
 * that setup having run. onPreferenceValueChanged dispatches on the changed key. A unit change
 * also swaps the speed entry labels and refreshes tracking data units, and the smartGps key makes
 * the tracking service refresh its sensors.
 */
package sollerix.lib.settings;

import sollerix.lib.R;
import sollerix.lib.activities.ColorPickerDialog;
import sollerix.lib.tracking.Tracker;
import sollerix.lib.tracking.TrackingData;
import sollerix.lib.tracking.TrackingService;

import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.Preference;

/**
 * GPS settings.
 *
 */
public class PreferenceGps extends BasePreferenceFragment {

    /** Shared preferences. */
    private Preferences prefs;

    /** GPS interval for value saving. */
    private ListPreference timeIntervalPref;

    /** GPS distance interval for value saving. */
    private ListPreference distanceIntervalPref;

    /** Saved track generalization choice. */
    private ListPreference generalizationPref;

    /** Unit system. */
     private ListPreference unitSystemPref;

    /** Speed system. */
     private ListPreference speedSystemPref;

    /**
     * Raises color dialog for pointer tracking.
     */
    private void showPointerColorDialog() {

        final ColorPickerDialog d = new ColorPickerDialog();
        // Both callbacks store the color and then refresh the pointer, so the map picks up the
        // change immediately.
        d.setListener(new ColorPickerDialog.PointerColorListener() {
            @Override
            public void onReset() {
                Preferences p = Preferences.getInstance();
                // Reset stores this fixed color value instead of the one chosen in the dialog.
                p.setGpsPointerColor(-13421620);
                Tracker.refreshPointer();
            }

            @Override
            public void onColorChanged(int color) {
                Preferences p = Preferences.getInstance();
                p.setGpsPointerColor(color);
                Tracker.refreshPointer();
            }
        });
        // The dialog opens on the currently stored pointer color.
        d.setup(super.getActivity(), Preferences.getInstance().getGpsPointerColor(), true);
        d.show(super.getActivity().getFragmentManager(), "PointerColor");
    }

    /**
     * Sets proper unit and speed summaries. Assign entries for speed system
     * according to what is selected.
     */
    private void updateUnits() {
        int unit;
        // Unit system 0 selects the metric summary and speed labels; any other value selects the
        // imperial ones.
        if (prefs.getUnitSystem() == 0) {
            unit = R.string.label_settings_interval_metric;
            // Only the displayed entry labels are swapped; the stored speed value is kept, so its
            // meaning follows the new unit system.
            speedSystemPref.setEntries(R.array.speedSystemMetric);
        } else {
            unit = R.string.label_settings_interval_imperial;
            speedSystemPref.setEntries(R.array.speedSystemImperial);
        }

        unitSystemPref.setSummary(unit);
        updateSpeedSummary();
        // Lets tracking data pick up the new units for its displayed values.
        TrackingData.refreshUnits();
    }

    /**
     * Updates speed units.
     */
    private void updateSpeedSummary() {
        int trOrMph = prefs.getSpeedSystem();

        int summary;
        if (prefs.getUnitSystem() == 0) {
            // Unit system and speed system together pick one of four strings. For example, unit 0
            // with speed 0 gives meters_k, while unit 1 with speed 2 gives imperial_m, because any
            // non-zero speed value counts as the second choice.
            summary = (trOrMph == 0) ? R.string.label_settings_speed_meters_k : R.string.label_settings_speed_meters_m;
        } else {
            summary = (trOrMph == 0) ? R.string.label_settings_speed_imperial_k
                    : R.string.label_settings_speed_imperial_m;
        }
        speedSystemPref.setSummary(summary);
    }

    /**
     * Updates track generalization choice.
     */
    private void updateGeneralizationSummary() {
        // getIndexedString receives the prefix and the stored generalization index, and the result
        // is inserted into the description.
        generalizationPref.setSummary(buildSummary(R.string.prefs_gps_generalization_desc,
                getIndexedString("prefs_gps_generalization_", Preferences.getInstance().getGpsTrackGeneralization())));
    }

    /**
     * Updates time interval choice.
     */
    private void updateTimeIntervalSummary() {
        timeIntervalPref.setSummary(buildSummary(R.string.prefs_gps_time_interval_desc,
                getIndexedString("prefs_gps_time_interval_", Preferences.getInstance().getGpsTimeInterval())));
    }

    /**
     * Updates distance interval choice.
     */
    private void updateDistanceIntervalSummary() {
        distanceIntervalPref.setSummary(buildSummary(R.string.prefs_gps_distance_interval_desc,
                getIndexedString("prefs_gps_distance_interval_", Preferences.getInstance().getGpsDistanceInterval())));
    }

    @Override
    protected int getPreferencesResource() {
        return R.xml.preferences_gps;
    }

    @Override
    protected void onPreferenceValueChanged(SharedPreferences sharedPreferences, String key) {

        // Keys are matched one by one; any key not listed here is ignored.
        if (key.equals("gps_time_interval")) {

            // GPS time interval
            updateTimeIntervalSummary();

        } else if (key.equals("gps_distance_interval")) {

            // GPS distance interval
            updateDistanceIntervalSummary();

        } else if (key.equals("gps_track_generalization")) {

            // Track generalization option choice
            updateGeneralizationSummary();

        } else if (key.equals("speedSystem")) {
            updateSpeedSummary();
        } else if (key.equals("unitSystem")) {
            // updateUnits also calls updateSpeedSummary, so the speed summary follows a unit
            // change.
            updateUnits();
        } else if (key.equals("smartGps")) {
            // Only the sensors are refreshed here; no summary depends on this key.
            TrackingService.refreshSensors();
        }

    }

    @Override
    protected void setupPreferences() {

        // Must come first, since updateSpeedSummary and updateUnits read prefs.
        prefs = Preferences.getInstance();

        // GPS time interval for value saving
        timeIntervalPref = (ListPreference) super.findPreference("gps_time_interval");
        updateTimeIntervalSummary();

        // GPS distance interval for value saving
        distanceIntervalPref = (ListPreference) super.findPreference("gps_distance_interval");
        updateDistanceIntervalSummary();

        // Track generalization
        generalizationPref = (ListPreference) super.findPreference("gps_track_generalization");
        updateGeneralizationSummary();

        // Speed
        speedSystemPref = (ListPreference) getPreferenceScreen().findPreference("speedSystem");
        // speedSystemPref has to be assigned before updateUnits, which sets its entries.
        updateSpeedSummary();

        // Speed and distance units
        unitSystemPref = (ListPreference) getPreferenceScreen().findPreference("unitSystem");
        // Needs unitSystemPref assigned. It calls updateSpeedSummary again, this time after the
        // entries matching the unit system are set.
        updateUnits();

        // Color of pointer track
        super.findPreference("gpsPointerColor").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                showPointerColorDialog();
                return true;
            }
        });
    }

}
