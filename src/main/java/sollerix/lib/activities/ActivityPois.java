package sollerix.lib.activities;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.settings.Preferences;

import android.os.Bundle;

/**
 * Every point of interest (and site) with a location, nearest first once the position is known.
 * The list keeps its scroll position until the app is left.
 */
public class ActivityPois extends ActivityFavorites {

	private String positionKey;

	@Override
	protected boolean isNearList() {
		return true;
	}

	@Override
	protected int getTitleRes() {
		return R.string.menu_pois;
	}

	@Override
	protected void onListLoaded() {
		listView.setSelection(Preferences.getInstance().getListItemIndex(positionKey));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		positionKey = AppBase.getInstance().recordClassName(this);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onPause() {
		if (listView != null && listView.getAdapter() != null) {
			Preferences.getInstance().setListItemIndex(positionKey, listView.getFirstVisiblePosition());
		}
		super.onPause();
	}
}
