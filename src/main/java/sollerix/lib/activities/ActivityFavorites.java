/*
 * Shows the favourite items, or with the near flag every nearby point and site, and sends a tapped
 * row to its page or to the map. onCreate fixes the reference position from the latitude/longitude
 * extras or from GPS, starts the heading sensor and runs ListLoader. ListLoader builds the adapter
 * off the UI thread, then gives it the current position and heading. Later GPS and heading
 * callbacks feed the adapter directly. The static favourite listener set on ActivityLinkPoi lets
 * changes made there reach this list until onDestroy clears it.
 */
package sollerix.lib.activities;

import sollerix.lib.BaseActivity;
import sollerix.lib.R;
import sollerix.lib.gps.GpsEventListener;
import sollerix.lib.gps.GpsListener;
import sollerix.lib.gps.GpsManager;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.maps.data.list.FavoritesAdapter;
import sollerix.lib.maps.data.list.ItemList;
import sollerix.lib.maps.data.list.ListEntry;
import sollerix.lib.routing.Route;
import sollerix.lib.sites.Site;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.Waypoint;
import sollerix.lib.utils.SensorTracker;

import android.app.ActionBar;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * The favourite adventures, POIs, sites, tracks, waypoints and routes, or with is_near every POI
 * and site nearest first. The distances count from latitude/longitude when given, else from the
 * GPS position. An item opens its page, or the map focused on it.
 */
public class ActivityFavorites extends BaseActivity implements GpsListener, SensorTracker.SensorListener,
		ActivityLinkPoi.FavoriteListener, FavoritesAdapter.PoiSelectionListener {

	/**
	 * Protected so a subclass can restore the scroll position once onListLoaded runs.
	 */
	protected ListView listView;
	private View waitFrame;
	private FavoritesAdapter adapter;
	private GpsManager gpsManager;
	private SensorTracker sensorTracker;
	/**
	 * The position distances are measured from; while it is null, onLocationChanged always takes
	 * the next fix.
	 */
	private TrackPoint location;
	/**
	 * Set once in onCreate from isNearList, so a subclass override decides both the list kind and
	 * the title.
	 */
	private boolean near;

	@Override
	protected boolean shouldHandleBack() {
		return false;
	}

	protected boolean isNearList() {
		return getIntent().getBooleanExtra("is_near", false);
	}

	/**
	 * Reads near, so it gives the right title only after onCreate has set that field.
	 */
	protected int getTitleRes() {
		return near ? R.string.action_nearme : R.string.action_favorites;
	}

	/**
	 * Hook run on the UI thread after every load, including the reloads started from
	 * onActivityResult.
	 */
	protected void onListLoaded() {
	}

	private class ListLoader extends AsyncTask<Void, Void, FavoritesAdapter> {
		@Override
		protected void onPreExecute() {
			waitFrame.setVisibility(View.VISIBLE);
		}

		@Override
		protected FavoritesAdapter doInBackground(Void... params) {
			// The adapter is built off the UI thread with the location known when the load starts.
			return new FavoritesAdapter(ActivityFavorites.this, location, near ? ItemList.NEAR : ItemList.FAVORITES);
		}

		@Override
		protected void onPostExecute(FavoritesAdapter result) {
			// Position and heading are applied again here because updates that arrived during the
			// load went to the previous adapter or to none.
			adapter = result;
			adapter.setListener(ActivityFavorites.this);
			adapter.setCurrentLocation(location);
			adapter.setHeading(sensorTracker.getBearing());
			listView.setAdapter(adapter);
			waitFrame.setVisibility(View.GONE);
			onListLoaded();
		}
	}

	/**
	 * The map shows what the extras ask for (it reads them as a new intent); this list closes.
	 */
	private void openMap(Intent extras) {
		Intent intent = new Intent(this, ActivityMap.class);
		intent.putExtras(extras);
		startActivity(intent);
		finish();
	}

	private void onItemClicked(int position) {
		// Each row wraps the real object, and the branch is chosen by its runtime type; an object
		// of any other type does nothing.
		Object item = ((ListEntry) adapter.getItem(position)).getItem();
		Intent extras = new Intent();
		if (item instanceof Adventure) {
			Intent intent = new Intent(this, ActivityAdventureDetails.class);
			intent.putExtra("adventure_id", ((Adventure) item).getAdventureId());
			// Request code 1002 ties this launch to onActivityResult, which then either opens the
			// map or reloads the list.
			startActivityForResult(intent, 1002);
		} else if (item instanceof Poi) {
			Intent intent = new Intent(this, ActivityLinkPoi.class);
			intent.putExtra("args_id", ((Poi) item).getId());
			startActivity(intent);
		} else if (item instanceof Site) {
			Intent intent = new Intent(this, ActivityLinkPoi.class);
			intent.putExtra("site_id", ((Site) item).getRowId());
			startActivity(intent);
		} else if (item instanceof Track) {
			// Tracks, waypoints and routes are not opened here but passed to the map by id, under
			// the key the map reads for that kind.
			extras.putExtra("TRACK_FOCUS", ((Track) item).getId());
			openMap(extras);
		} else if (item instanceof Waypoint) {
			extras.putExtra("POINT_FOCUS", ((Waypoint) item).getDbId());
			openMap(extras);
		} else if (item instanceof Route) {
			extras.putExtra("ROUTE_COMMAND", ((Route) item).getId());
			openMap(extras);
		}
	}

	@Override
	public void onPoiSelected(Poi poi) {
		Intent extras = new Intent();
		// An id of 0 means the point has no stored row, so the whole point is sent as a string
		// instead.
		if (poi.getId() != 0) {
			extras.putExtra("ADVENTURES_POI", poi.getId());
		} else {
			extras.putExtra("ADVENTURES_POI_STRING", poi.toPoiString());
		}
		openMap(extras);
	}

	@Override
	public void onFavoriteChanged(long poiId, boolean isFavorite) {
		// Favourite changes that arrive before the first load finishes have no adapter to update
		// and are dropped.
		if (adapter != null) {
			adapter.setPoiFavoriteById(poiId, isFavorite);
		}
	}

	@Override
	public void onLocationChanged(GpsEventListener sender, TrackPoint point) {
		// The list is measured again only after a move of 10 m or more.
		if (location == null || location.distanceTo(point) >= 10.0f) {
			// Only the stored position moves; smaller jitter below 10 m leaves both it and the
			// adapter unchanged.
			location = point;
			if (adapter != null) {
				adapter.setCurrentLocation(point);
			}
		}
	}

	@Override
	public void onHeadingChanged(final float heading) {
		if (adapter != null) {
			// The adapter is changed on the UI thread whatever thread delivers the heading; before
			// the first load ends, onPostExecute picks the heading up through getBearing.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					adapter.setHeading(heading);
				}
			});
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_data);
		Intent intent = getIntent();
		near = isNearList();
		double latitude = intent.getDoubleExtra("latitude", 0);
		double longitude = intent.getDoubleExtra("longitude", 0);
		// Both coordinates must be non-zero to be used; for example, latitude 45.2 with longitude
		// 0 falls back to GPS.
		if (latitude != 0 && longitude != 0) {
			location = new TrackPoint(latitude, longitude);
		} else {
			// gpsManager exists only in this branch, which is why onPause and onResume check it
			// for null.
			gpsManager = new GpsManager(this);
			gpsManager.requestUpdates(this, 0, 0.0f);
			location = gpsManager.getLastLocation();
		}
		// Created before ListLoader starts, because onPostExecute reads its bearing.
		sensorTracker = new SensorTracker(this, this, 5.0f);

		ActionBar actionBar = getActionBar();
		actionBar.setTitle(getTitleRes());
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);

		waitFrame = findViewById(R.id.frameWait);
		listView = (ListView) findViewById(R.id.list);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onItemClicked(position);
			}
		});
		// Static registration; onDestroy clears it so ActivityLinkPoi stops calling this instance.
		ActivityLinkPoi.setFavoriteListener(this);
		new ListLoader().execute();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1002) {
			// A result carrying extras is forwarded to the map as it is; anything else, including
			// a cancel, reloads the list.
			if (resultCode == RESULT_OK && data != null && data.getExtras() != null) {
				openMap(data);
			} else {
				// The details may have changed the adventure's favourite flag.
				new ListLoader().execute();
			}
		}
	}

	@Override
	protected void onPause() {
		if (gpsManager != null) {
			gpsManager.stop();
		}
		sensorTracker.stop();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (gpsManager != null && !gpsManager.isActive()) {
			gpsManager.setListener(this);
		}
		// Paired with the stop in onPause, so heading updates run only while the screen is in the
		// foreground.
		sensorTracker.start();
	}

	@Override
	protected void onDestroy() {
		ActivityLinkPoi.clearFavoriteListener();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return item.getItemId() == android.R.id.home ? finishActivity() : super.onOptionsItemSelected(item);
	}
}
