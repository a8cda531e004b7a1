/*
 * Builds the choices of a list preference from a maps folder on each storage volume plus the
 * internal one, and stores a choice through Preferences instead of the preference's own storage.
 * Entries and values are the same absolute paths, each ending in a separator.
 */
package sollerix.lib.settings;

import android.content.Context;
import android.os.Build;
import android.preference.ListPreference;
import android.util.AttributeSet;

import java.io.File;
import java.util.ArrayList;

/**
 * Chooses the folder for the maps: a "maps" folder on the internal storage or on any external
 * storage volume. The choice is stored through Preferences.setMapPath, which keeps its cache.
 */
public class MapFolderSelector extends ListPreference {

	public MapFolderSelector(Context context, AttributeSet attrs) {
		super(context, attrs);
		initFolders(context);
	}

	public MapFolderSelector(Context context) {
		super(context);
		initFolders(context);
	}

	private void initFolders(Context context) {
		ArrayList<String> folders = new ArrayList<String>();
		File[] volumes;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			volumes = context.getExternalFilesDirs(null);
		} else {
			volumes = new File[] { context.getExternalFilesDir(null) };
		}
		// Volumes that are unavailable come back as null and are skipped.
		for (File volume : volumes) {
			if (volume != null) {
				folders.add(new File(volume, "maps").getAbsolutePath() + File.separator);
			}
		}
		folders.add(new File(context.getFilesDir(), "maps").getAbsolutePath() + File.separator);

		String current = Preferences.getInstance().loadMapPath();
		// A saved path that is not among the choices is put first so it can still be shown; the
		// match is exact, so a path saved without a trailing separator counts as new.
		if (current.length() > 0 && !folders.contains(current)) {
			folders.add(0, current);
		}

		String[] values = folders.toArray(new String[folders.size()]);
		super.setEntries(values);
		super.setEntryValues(values);
	}

	@Override
	protected boolean persistString(String value) {
		if (!shouldPersist()) {
			return false;
		}
		Preferences.getInstance().setMapPath(value);
		return true;
	}
}
