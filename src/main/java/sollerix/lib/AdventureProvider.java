/*
 * Declares what an app supplies for adventures: a minimum version, importing an adventure from
 * JSON details, share options and an Intent to launch it.
 */
package sollerix.lib;

import sollerix.lib.maps.data.adventures.Adventure;

import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

/**
 * Supplies information and actions specific to Adventures
 */
public interface AdventureProvider {
	int getMinVersion();
	boolean importAdventure(Adventure adventure, JSONObject details);
	ShareOptions getShareOptions();
	Intent createIntent(Context context);
}
