/*
 * Adventure provider entry that opens the app info screen, offers default share options, accepts
 * no imports and asks for no minimum version.
 */
package sollerix.lib;

import sollerix.lib.help.ActivityAppInfo;
import sollerix.lib.maps.data.adventures.Adventure;

import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

public class AppInfoEntry implements AdventureProvider {
	@Override
	public ShareOptions getShareOptions() {
	    return ShareOptions.create();
	}
	
	@Override
	public Intent createIntent(Context context) {
		return new Intent(context, ActivityAppInfo.class);
	}
	
	@Override
	public boolean importAdventure(Adventure adventure, JSONObject jsonObject) {
	    // Every import is refused, so no adventure data is taken in through this entry.
	    return false;
	}
	
	@Override
	public int getMinVersion() {
		return 0;
	}
}
