/*
 * Builds the map settings screen. It shows the selected map folder as a green-highlighted path in
 * the folder summary, and shows the displayed-track generalization choice. Both summaries are
 * filled in setupPreferences and refreshed when their keys change. A change to the vector map font
 * or theme refreshes map statistics, and a generalization change notifies the map activity.
 */
package sollerix.lib.settings;

import sollerix.lib.R;
import sollerix.lib.activities.ActivityMap;

import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.text.Html;

/**
 * Map settings.
 *
 */
public class PreferenceMap extends BasePreferenceFragment {

    /** Map folder. */
     private MapFolderSelector folderPref;

    /** Displayed track generalization choice. */
     private ListPreference generalizationPref;

    /**
     * Updates folder name and sets appropriate summary text in preferences.
     */
    private void updateFolderSummary() {
        // Builds HTML: the description, a line break, then the active map path in a green font
        // tag.
        String summary = super.getString(R.string.prefs_map_maps_folder_desc) + ".<br/>" + "<font color=\"#009600\">";
        summary = summary + Preferences.getActiveMapPath();
        summary = summary + "</font>";
        // Html.fromHtml turns the markup into styled text, so the path shows in color.
        folderPref.setSummary(Html.fromHtml(summary));
    }

    /**
     * Updates track generalization choice.
     */
    private void updateGeneralizationSummary() {
        generalizationPref.setSummary(buildSummary(R.string.prefs_gps_generalization_desc,
                getIndexedString("prefs_gps_generalization_", Preferences.getInstance().getViewTrackGeneralization())));
    }

    @Override
    protected int getPreferencesResource() {
        return R.xml.preferences_map;
    }

    @Override
    protected void onPreferenceValueChanged(SharedPreferences sharedPreferences, String key) {

        if (key.equals("map_path")) {

            // Path was changed
            updateFolderSummary();

        } else if (key.equals("vectorMapFont") || key.equals("vectorMapTheme")) {

            // Vector map font or theme was changed
            ActivityMap.refreshStatistics();

        } else if (key.equals("view_track_generalization")) {

            // Track generalization choice was changed
            updateGeneralizationSummary();
            // Runs after the summary update so the map activity can apply the new generalization
            // choice.
            ActivityMap.notifyInstance();
        }
    }

    @Override
    protected void setupPreferences() {

        // Selected folder
        folderPref = (MapFolderSelector) super.findPreference("map_path");
        // Fills the summary from the stored path at setup, before any change event.
        updateFolderSummary();

        // Track generalization
        generalizationPref = (ListPreference) super.findPreference("view_track_generalization");
        updateGeneralizationSummary();
    }
}
