package sollerix.lib.settings;

import sollerix.lib.R;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.text.Html;
import android.text.Spanned;

/**
 * Base for preference screens. The subclass supplies the XML resource and sets up its preferences
 * once they are loaded. It receives change events only while the fragment is resumed.
 */
public abstract class BasePreferenceFragment extends PreferenceFragment
    implements SharedPreferences.OnSharedPreferenceChangeListener {

  private Preferences preferences;

  protected abstract int getPreferencesResource();

  protected abstract void setupPreferences();

  protected abstract void onPreferenceValueChanged(SharedPreferences sharedPreferences, String key);

  /**
   * Returns summary text containing the given message
   * and the current preference value
   *
   * @param msgId Summary string resource
   * @param currentValue Current value to be displayed
   * @return An html formatted string
   */
  protected Spanned buildSummary(int msgId, String currentValue) {
    // Gets message
    String summary = super.getString(msgId);

    // Info
    summary += ".<br/><b>";
    // With message "Units" and value "km" the markup is "Units.<br/><b>" + label + " <font
    // color=\"#009600\">km</font></b>". currentValue is inserted as-is, so any markup in it is
    // rendered.
    summary += super.getString(R.string.prefs_current_value);

    // Close status
    summary += " <font color=\"#009600\">";
    summary += currentValue;
    summary += "</font></b>";

    // Return
    return Html.fromHtml(summary);
  }

  /**
   * Gets settings list item as indexed value
   *
   * @param baseName Base item settings key
   * @param index Item index
   * @return Associated string
   */
  protected String getIndexedString(String baseName, int index) {
    // For example, baseName "item_" with index 3 looks up the string resource named "item_3".
    return getStringByName(baseName, Integer.toString(index));
  }

  /**
   * Reads string from resource file using a key and suffix.<br/>
   * Silently ignores missing keys
   *
   * @param key String key
   * @param suffix String suffix
   * @return Associated string
   */
  protected String getStringByName(String key, String suffix) {
    String name = key + suffix;

    // Looks up the resource id
    int resId = this.getResources().getIdentifier(name, "string",
        super.getActivity().getPackageName());

    // Reads resource if available
    String value = "";
    // getIdentifier returns 0 for an unknown name, and getString(0) throws. The catch turns that
    // into an empty string, so callers get "" instead of an exception.
    try {
      value = super.getString(resId);
    } catch (Exception ignored) {
    }
    return value;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The resource is loaded before setupPreferences runs, so subclasses can find their
    // preferences there.
    super.onCreate(savedInstanceState);

    // Preferences instance
    this.preferences = Preferences.getInstance();

    // Loads preferences
    super.addPreferencesFromResource(getPreferencesResource());

    // Sets up preferences
    setupPreferences();
  }

  /**
   * The listener is removed before super.onPause and added after super.onResume. Changes made
   * while the screen is paused are never reported.
   */
  public void onPause() {
    // Unregisters shared preferences change listener
    getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    super.onPause();
  }

  public void onResume() {
    super.onResume();

    // Registers shared preferences change listener
    getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    // Performs action issued by sub class
    onPreferenceValueChanged(sharedPreferences, key);
  }
}
