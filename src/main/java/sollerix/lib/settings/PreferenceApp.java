/*
 * Builds the application settings screen from a preference XML resource and wires click handlers
 * for clearing search history, opening the system app details page, requesting the overlay
 * permission and opening the about screen. setupPreferences looks up each preference, fills the
 * summaries and attaches the handlers. onPreferenceValueChanged reacts only to the language key:
 * it refreshes the summary and the locale, then syncs the active tile source. The overlay summary
 * is recomputed at setup and again on every onResume. The fields languagePref and systemAlertsPref
 * are assigned in setupPreferences, so the update methods rely on it having run first.
 */
package sollerix.lib.settings;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.about.ActivityAbout;
import sollerix.lib.search.SearchHistory;
import sollerix.lib.signs.Sign;
import sollerix.lib.utils.DialogUtils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.preference.ListPreference;
import android.preference.Preference;
import android.provider.Settings;
import android.view.View;
import android.widget.Toast;

/**
 * Application settings.
 *
 */
public class PreferenceApp extends BasePreferenceFragment {

    /** Language selector. */
     private ListPreference languagePref;

    /** Shows overlay system alerts option. */
     private Preference systemAlertsPref;

    /**
     * API 23: Request an overlay permission.
     */
    @SuppressLint("InlinedApi")
    private void requestOverlayPermission() {

        // The overlay permission screen exists only from API 23 (M); on older versions a click
        // does nothing, and updateOverlayStatus has already disabled the preference there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The "package:" URI scopes the system screen to this app rather than listing every
            // app.
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + super.getActivity().getPackageName()));
            // The new permission state is picked up by updateOverlayStatus in onResume when the
            // user returns from the system screen.
            startActivityForResult(intent, 10001);
        }

    }

    /**
     * Sets interface for overlay alerts.
     */
    @SuppressLint("NewApi")
    private void updateOverlayStatus() {

        // Guards calls made before setupPreferences has assigned the field.
        if (systemAlertsPref != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                systemAlertsPref.setSummary(R.string.prefs_system_alert_desc_no);
                systemAlertsPref.setEnabled(false);
            } else {
                // canDrawOverlays is queried on every call, so the summary always reflects the
                // current grant rather than a cached one.
                if (Settings.canDrawOverlays(super.getActivity())) {
                    systemAlertsPref.setSummary(R.string.prefs_system_alert_desc_on);
                } else {
                    systemAlertsPref.setSummary(R.string.prefs_system_alert_desc_off);
                }
                systemAlertsPref.setEnabled(true);
            }
        }

    }

    /**
     * Opens application settings.
     */
    private void openAppSettings() {
        final Activity activity = super.getActivity();

        final Intent intent = new Intent();
        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Uri.fromParts with a null fragment yields "package:<name>", which selects this app's
        // details page.
        intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(intent);
    }

    /**
     * Opens about screen.
     */
    private void openAbout() {
        super.startActivity(new Intent(getActivity(), ActivityAbout.class));
    }

    /**
     * Updates language selector summary.
     */
    private void updateLanguageSummary() {

        // Make sure preferences are initialized
        if (Preferences.getInstance() == null) {
            // Initializes lazily from the application context, so the summary can be built even
            // when this screen opens before preferences were set up elsewhere.
            Preferences.initialize(AppBase.getAppContext());
        }

        Preferences p = Preferences.getInstance();
        // The value label comes from getStringByName, given the prefix and the stored language
        // value, and is inserted into the description through buildSummary.
        languagePref.setSummary(buildSummary(R.string.prefs_app_language_desc, getStringByName("prefs_app_language_", p.getAppLanguage())));
    }

    /**
     * Syncs the stored tile source with the application's tile source name.
     */
    private void syncLanguageSetting() {
        final String source = Preferences.getActiveTileSource();
        // Only sources with the "tn_" prefix are touched. For example, a stored "tn_a" while the
        // app reports "tn_b" is rewritten to "tn_b"; a source without the prefix is left alone.
        if (source.startsWith("tn_")) {
            final String sourceName = AppBase.getInstance().getTileSourceName();
            if (!sourceName.equals(source)) {
                Preferences.setActiveTileSource(sourceName);
            }
        }
    }

    @Override
    protected int getPreferencesResource() {
        return R.xml.preferences_app;
    }

    @Override
    protected void onPreferenceValueChanged(SharedPreferences sharedPreferences, String key) {

        // Every other key is ignored on this screen.
        if (key.equals("app_language")) {
            updateLanguageSummary();
            // Runs before syncLanguageSetting, so the tile source name compared there is the one
            // the app reports after the locale refresh.
            AppBase.getInstance().refreshLocale();

            // Reset language setting
            syncLanguageSetting();

            Toast.makeText(getActivity(), super.getString(R.string.prefs_app_language_message), Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    protected void setupPreferences() {

        // Language
        languagePref = (ListPreference) super.findPreference("app_language");
        // Fills the summary at setup, so it shows the stored value before any change happens.
        updateLanguageSummary();

        // Clear history
        super.findPreference("app_clear_history").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                showClearHistoryDialog();
                // Returning true marks the click as handled.
                return true;
            }

        });

        // Go to system application settings
        super.findPreference("app_settings").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                openAppSettings();
                return true;
            }

        });

        // Overlay system alerts
        systemAlertsPref = super.findPreference("app_system_alerts");
        systemAlertsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                requestOverlayPermission();
                return true;
            }

        });
        // Sets the initial enabled state and summary; onResume repeats this later.
        updateOverlayStatus();

        // About
        super.findPreference("app_about").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                openAbout();
                return true;
            }

        });

        // Disable map option for simple signs
        if (Shared.AppConfig.isSupportsSigns() && Shared.AppConfig.getSignType() == Sign.Type.Simple) {
            // The map shortcut is disabled only when signs are supported and the sign type is
            // Simple.
            super.findPreference("gotoMap").setEnabled(false);
        }
    }

    /**
     * Shows dialog to confirm history clearing.
     */
    protected void showClearHistoryDialog() {

        final Activity activity = super.getActivity();

        final View title = DialogUtils.createTitleView(activity.getLayoutInflater(), R.drawable.ic_launcher, super.getString(R.string.app_name));

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // The surrounding newlines pad the message inside the dialog.
        builder.setMessage("\n" + super.getString(R.string.prefs_app_history_question) + "\n");
        builder.setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                clearHistory();
            }

        });
        // A null listener means "No" just dismisses the dialog.
        builder.setNegativeButton(R.string.label_no, null);
        builder.setCustomTitle(title);
        builder.show();

    }

    /**
     * Clears search history.
     */
    protected void clearHistory() {
        // Reached only from the dialog's "Yes" button.
        SearchHistory.clearAll();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-reads the overlay permission, since the user may have changed it in system settings
        // while this screen was paused.
        updateOverlayStatus();
    }

}
