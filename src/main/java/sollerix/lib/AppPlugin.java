/*
 * Base class for plugins. Every hook is an empty method and every query returns a neutral default:
 * false, null, or visible for isVisible. A subclass therefore overrides only the callbacks it
 * needs. The map activity is passed in through setMap and kept in a protected field for
 * subclasses.
 */
package sollerix.lib;

import sollerix.lib.db.base.DatabaseHelper;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.settings.ActivityPreference;
import sollerix.lib.signs.ActivityProjects;
import sollerix.lib.signs.Work;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceActivity;

import java.util.List;

import org.oscim.android.MapView;

public class AppPlugin {
	protected ActivityMap map;
	
	public void setMap(ActivityMap value) {
		map = value;
	}
	
	public void onBuildPreferenceHeaders(ActivityPreference pref, List<PreferenceActivity.Header> target) {}
	public void onProjectsCreated(ActivityProjects projects, Work work) {}
	public void onActivityAttached(Activity activity) {}
	public void onDatabaseOpen(SQLiteDatabase db, Work work, boolean onCreate) {}
	public void onMapViewCreated(MapView mapView) {}

	public boolean hasFeature() {return false;}
	public boolean handleAction(Activity activity, String action) {return false;}
	/**
	 * The default is null, so any caller has to handle a plugin that supplies no intent.
	 */
	public Intent createIntent() {return null;}
	public void onDatabaseClose(SQLiteDatabase db, Work work, boolean onCreate) {}
	public void onStart() {}
	public boolean isVisible() {return true;}

	/**
	 * The default null means the plugin brings no database helper of its own.
	 */
	public DatabaseHelper getDatabase(){return null;}
}
