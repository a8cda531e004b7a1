/*
 * Settings screen built from preference headers. The header list is loaded from XML and trimmed by
 * app type, then handed to the data store to adjust. Back and home both finish the screen with a
 * reverse slide animation.
 */
package sollerix.lib.settings;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.tracking.TrackingData;

import android.app.ActionBar;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuItem;

import java.util.List;

@SuppressWarnings({"deprecation", "ResultOfMethodCallIgnored"})
public class ActivityPreference extends PreferenceActivity {

	// Removes only the first header whose fragment class name equals headerType's name, and does
	// nothing when none matches.
	private void removeHeader(List<Header> target, Class<?> headerType) {
		int index = -1;
		String fragmentName = headerType.getName();
		for (int i = 0; i < target.size(); i ++)
			if (target.get(i).fragment.equals(fragmentName)) {
				index = i;
				break;
			}
		if (index >= 0)
			target.remove(index);
	}

	@Override
	public void onBuildHeaders(List<Header> target) {
		super.loadHeadersFromResource(R.xml.preferences_headers, target);
		// Vendor apps drop the account header when signs are not supported; other apps drop the
		// app header.
		if (AppBase.isVendorApp()) {
			if (!Shared.AppConfig.isSupportsSigns())
				removeHeader(target, PreferenceAccount.class);
		} else
			removeHeader(target, PreferenceApp.class);
		// Runs after trimming, so the data store sees the final list.
		AppBase.getInstance().getDataStore().onBuildPreferenceHeaders(this, target);
	}

	private boolean goBack() {
        super.finish();
        super.overridePendingTransition(R.anim.back_left, R.anim.back_right);
        // Returns true so the home menu handler reports the item as consumed.
        return true;
	}

	@Override
	public void onBackPressed() {
		// Tracking data is refreshed before the screen closes.
		TrackingData.refresh();
		goBack();
		super.onBackPressed();
	}

	@Override
	protected boolean isValidFragment(String fragmentName) {
		// Only fragment class names with the library package prefix, or in the app's own package,
		// may be loaded by this activity.
		return fragmentName.startsWith("sollerix.lib") || AppBase.getInstance().isOwnPackage(fragmentName);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        super.overridePendingTransition(R.anim.fore_right, R.anim.fore_left);
		ActionBar actionBar = super.getActionBar();
		actionBar.setTitle(R.string.app_name);
		actionBar.setSubtitle(R.string.menu_settings);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			return goBack();
		default:
			return super.onMenuItemSelected(featureId, item);
		}
	}
}
