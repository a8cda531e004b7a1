/*
 * Shows a graph of one recorded track, identified by the "track_id" and "track_name" extras.
 * Orientation is locked on creation. Without an intent or with a track id of 0, the screen shows
 * the bare layout with no title and no track set. The home button finishes the screen with
 * RESULT_OK.
 */
package sollerix.lib.activities;

import sollerix.lib.BaseActivity;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.controls.TrackGragh;
import sollerix.lib.tracking.Track;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

public class ActivityTrackGragh extends BaseActivity {

	@Override
	protected boolean shouldHandleBack() {
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Shared.lockOrientation(this);
		setContentView(R.layout.activity_track_gragh);

		Intent intent = getIntent();
		if (intent == null) {
			return;
		}

		// An absent extra reads as 0, and then the method returns early.
		long trackId = intent.getLongExtra("track_id", 0);
		if (trackId == 0) {
			return;

		}

		String trackName = intent.getStringExtra("track_name");

		Track track = new Track(trackId);

		ActionBar actionBar = getActionBar();
		actionBar.setTitle(R.string.app_name);
		actionBar.setSubtitle(trackName);

		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);

		final TrackGragh gragh = (TrackGragh) findViewById(R.id.trackGraph);
		gragh.setTrack(track);

	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {

		if (item.getItemId() == android.R.id.home) {
			return finishWithResult(Activity.RESULT_OK);
		}

		return super.onMenuItemSelected(featureId, item);

	}

}
