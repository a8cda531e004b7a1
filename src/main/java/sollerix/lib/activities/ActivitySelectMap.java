/*
 * Lists map sources grouped under header rows from RegionFilterList and marks the one whose cache
 * name matches the active tile source. A tap finishes with that source's cache name as the result.
 * Header and map rows use separate layouts, and headers are disabled so only map rows can be
 * chosen.
 */
package sollerix.lib.activities;

import sollerix.lib.BaseActivity;
import sollerix.lib.R;
import sollerix.lib.maps.data.list.RegionFilterItem;
import sollerix.lib.maps.data.list.RegionFilterList;
import sollerix.lib.maps.map.source.TileSource;
import sollerix.lib.settings.Preferences;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Chooses the map: the map sources with their layers for the app's regions. The chosen layer's
 * key goes back to the map as MAP_SOURCE.
 */
public class ActivitySelectMap extends BaseActivity {

	private RegionFilterList items;
	/**
	 * Cache name of the active tile source, read once in onCreate; each row compares against it to
	 * show the check mark.
	 */
	private String current;

	@Override
	protected boolean shouldHandleBack() {
		return false;
	}

	private class MapAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			// Two view types keep a recycled header view from being handed to a map row, and the
			// reverse; getItemViewType returns 0 for headers and 1 for maps.
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			return items.get(position).isHeader() ? 0 : 1;
		}

		@Override
		public boolean isEnabled(int position) {
			// Disabled headers never reach onItemClick, so the click handler can call getSource
			// without checking for a header.
			return !items.get(position).isHeader();
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			RegionFilterItem item = items.get(position);
			if (item.isHeader()) {
				if (view == null) {
					view = getLayoutInflater().inflate(R.layout.list_item_header, parent, false);
				}
				((TextView) view.findViewById(R.id.txtName)).setText(item.getName());
				return view;
			}
			if (view == null) {
				view = getLayoutInflater().inflate(R.layout.list_item_map, parent, false);
			}
			TileSource source = item.getSource();
			((TextView) view.findViewById(R.id.txtName)).setText(item.getName());
			((TextView) view.findViewById(R.id.txtDescription)).setText(source.getDescription());
			// A row is marked only when its cache name equals current exactly.
			view.findViewById(R.id.imgSelected).setVisibility(source.getCacheName().equals(current) ? View.VISIBLE : View.INVISIBLE);
			return view;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_data);
		ActionBar actionBar = getActionBar();
		actionBar.setTitle(R.string.menu_map_source);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);

		items = new RegionFilterList();
		current = Preferences.getActiveTileSource();
		ListView listView = (ListView) findViewById(R.id.list);
		listView.setAdapter(new MapAdapter());
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent data = new Intent();
				data.putExtra("MAP_SOURCE", items.get(position).getSource().getCacheName());
				finishWithResultIntent(RESULT_OK, data);
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return item.getItemId() == android.R.id.home ? finishActivity() : super.onOptionsItemSelected(item);
	}
}
