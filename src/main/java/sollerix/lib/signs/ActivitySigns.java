package sollerix.lib.signs;

import sollerix.lib.BaseActivity;
import sollerix.lib.R;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.database.DatabaseManager;
import sollerix.lib.signs.SignContainer.ContainerType;

import android.app.ActionBar;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Lists the signs grouped by adventure, by track and without either. Groups are selected for
 * export and shown or hidden on the map; both flags are stored on the group's signs.
 */
public class ActivitySigns extends BaseActivity {

	private SignContainerList containers;
	private ArrayList<SignEntry> entries = new ArrayList<SignEntry>();
	private EntryAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_data);

		ActionBar actionBar = super.getActionBar();
		actionBar.setTitle(R.string.app_name);
		actionBar.setSubtitle(R.string.action_signs);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);

		containers = new SignContainerList();
		for (SignContainer container : containers) {
			entries.addAll(container.getEntries());
		}
		adapter = new EntryAdapter();
		((ListView) super.findViewById(R.id.list)).setAdapter(adapter);
	}

	@Override
	protected boolean shouldHandleBack() {
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.getMenuInflater().inflate(R.menu.data, menu);
		menu.findItem(R.id.action_delete_data).setVisible(false);
		menu.findItem(R.id.action_import_data).setVisible(false);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == android.R.id.home) {
			return finishActivity();
		} else if (itemId == R.id.action_data_export) {
			return exportSigns();
		} else if (itemId == R.id.action_select_all || itemId == R.id.action_select_none || itemId == R.id.action_select_invert) {
			for (SignEntry entry : entries) {
				setSelected(entry, itemId == R.id.action_select_all || (itemId == R.id.action_select_invert && !entry.isSelected()));
			}
			return true;
		} else if (itemId == R.id.action_show_all || itemId == R.id.action_show_none || itemId == R.id.action_show_invert) {
			for (SignEntry entry : entries) {
				setVisible(entry, itemId == R.id.action_show_all || (itemId == R.id.action_show_invert && !entry.isVisible()));
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private boolean exportSigns() {
		boolean selected = false;
		for (SignEntry entry : entries) {
			selected |= entry.isSelected();
		}
		if (!selected) {
			super.showMessageRes(R.string.msg_export_no_signs);
			return true;
		}
		ExportDialog dialog = new ExportDialog();
		dialog.setSource(containers, new ExportDialog.ExportCallback() {
			@Override
			public void onFinished(boolean result, String path) {
				showMessage(getString(result ? R.string.label_export_signs_success : R.string.label_export_signs_failed, path));
			}

			@Override
			public void onCancelled() {
			}
		});
		dialog.show(super.getSupportFragmentManager(), "ExportSigns");
		return true;
	}

	private void setSelected(SignEntry entry, boolean selected) {
		entry.setSelected(selected);
		store(entry, "selected", selected);
	}

	private void setVisible(SignEntry entry, boolean visible) {
		entry.setVisible(visible);
		store(entry, "visible", visible);
		ActivityMap.refreshInstance();
	}

	/**
	 * Writes the flag on the top-level signs of the entry's group, the rows SignContainerList
	 * groups it from.
	 */
	private void store(SignEntry entry, String column, boolean value) {
		String where;
		Object[] args;
		if (entry.getType() == ContainerType.Adventure) {
			where = "parent = 0 and adv_id = ?";
			args = new Object[]{value ? 1 : 0, entry.getRefId()};
		} else if (entry.getType() == ContainerType.Track) {
			where = "parent = 0 and adv_id <= 0 and track_id = ?";
			args = new Object[]{value ? 1 : 0, entry.getRefId()};
		} else {
			where = "parent = 0 and adv_id <= 0 and track_id <= 0";
			args = new Object[]{value ? 1 : 0};
		}
		SQLiteDatabase db = DatabaseManager.getExtraWritable();
		db.execSQL("update signs set " + column + " = ? where " + where, args);
		db.close();
		adapter.notifyDataSetChanged();
	}

	private class EntryAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return entries.size();
		}

		@Override
		public Object getItem(int position) {
			return entries.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				view = LayoutInflater.from(ActivitySigns.this).inflate(R.layout.list_item_project_full, null);
			}
			final SignEntry entry = entries.get(position);
			((TextView) view.findViewById(R.id.txtName)).setText(entry.getText());
			((TextView) view.findViewById(R.id.txtComments)).setText(
					getString(entry.getType().getLabelResId()) + " (" + entry.getCount() + ")");
			ImageView checkView = (ImageView) view.findViewById(R.id.imgChecked);
			checkView.setImageResource(entry.isSelected() ? R.drawable.ic_btn_check_on : R.drawable.ic_btn_check_off);
			checkView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setSelected(entry, !entry.isSelected());
				}
			});
			ImageView visibleView = (ImageView) view.findViewById(R.id.imgView);
			visibleView.setImageResource(entry.isVisible() ? R.drawable.ic_btn_show : R.drawable.ic_btn_hide);
			visibleView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setVisible(entry, !entry.isVisible());
				}
			});
			return view;
		}
	}

}
