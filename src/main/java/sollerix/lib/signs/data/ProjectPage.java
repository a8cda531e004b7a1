/*
 * Lists one kind of project data, chosen by the kind argument, as rows with an id, name, detail
 * line and visible and selected flags. Rows are read lazily from the main database (tracks,
 * points) or the extra database (signs, work items) and cached until reload. Tapping a row asks
 * the owner's listener to show or edit it. The eye icon writes the new visibility to the row's
 * table. The check icon only flips the in-memory selection. setOwner must be called before rows
 * are tapped or toggled, because those paths read the owner's listener without a null check.
 */
package sollerix.lib.signs.data;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.database.DatabaseManager;
import sollerix.lib.maps.data.lists.SelectableMapItem;
import sollerix.lib.signs.work.WorkItem;
import sollerix.lib.signs.work.WorkItemList;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * One page of a project: a list of its tracks, points, signs or work items. A row can be selected
 * and shown or hidden on the map; visibility is stored at once.
 */
public class ProjectPage extends Fragment implements SelectableMapItem {

	/**
	 * The kind values double as page positions, since ProjectPagerAdapter passes its position as
	 * the kind.
	 */
	static final int TRACKS = 0;
	static final int POINTS = 1;
	static final int SIGNS = 2;
	static final int WORKS = 3;

	private static class Row {
		long id;
		String name;
		String detail;
		boolean visible;
		boolean selected;
	}

	private ProjectPagerAdapter owner;
	private ArrayList<Row> rows;
	private RowAdapter adapter;

	/**
	 * Kind and project id live in the arguments bundle, so a page rebuilt by the fragment manager
	 * still knows what to load.
	 */
	static ProjectPage create(int kind, long projectId) {
		ProjectPage page = new ProjectPage();
		Bundle args = new Bundle();
		args.putInt("kind", kind);
		args.putLong("project_id", projectId);
		page.setArguments(args);
		return page;
	}

	void setOwner(ProjectPagerAdapter owner) {
		this.owner = owner;
	}

	private int getKind() {
		return getArguments().getInt("kind");
	}

	/**
	 * Rows load on first use, whether the list adapter or a SelectableMapItem query asks first,
	 * and stay cached until reload.
	 */
	private ArrayList<Row> getRows() {
		if (rows == null) {
			rows = load();
		}
		return rows;
	}

	/**
	 * A fresh load drops every selected flag, so the listener is told the selection changed.
	 */
	void reload() {
		rows = load();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		if (owner != null && owner.getListener() != null) {
			owner.getListener().onSelectionChanged();
		}
	}

	private ArrayList<Row> load() {
		ArrayList<Row> result = new ArrayList<Row>();
		long projectId = getArguments().getLong("project_id");
		String[] args = new String[]{Long.toString(projectId)};
		int kind = getKind();
		// Every query returns id, name, detail and visible in that order, which readRows reads by
		// column index.
		if (kind == TRACKS || kind == POINTS) {
			SQLiteDatabase db = DatabaseManager.getMainWritable();
			Cursor c = db.rawQuery(kind == TRACKS
					? "select _id, name, '' as detail, visible from tracks where project_id = ? order by time"
					: "select _id, name, comment as detail, visible from wpoints where project_id = ? order by time", args);
			readRows(c, result, 1);
			db.close();
		} else if (kind == SIGNS) {
			SQLiteDatabase db = DatabaseManager.getExtraWritable();
			// Only top-level signs are listed; sub-signs, with a non-zero parent, are left out.
			readRows(db.rawQuery("select _id, name_nat, comment, visible from signs where parent = 0 and project_id = ?", args), result, 1);
			db.close();
			// Sign post work items share the page; their ids are negative.
			addItems(WorkItemList.loadProjectItems(projectId, true, false), result, -1);
		} else {
			// The works page joins two loads that differ only in the last flag, in that order, and
			// both keep positive ids.
			addItems(WorkItemList.loadProjectItems(projectId, false, false), result, 1);
			addItems(WorkItemList.loadProjectItems(projectId, false, true), result, 1);
		}
		return result;
	}

	private void readRows(Cursor c, ArrayList<Row> result, int sign) {
		while (c.moveToNext()) {
			Row row = new Row();
			// sign is 1 or -1, so work item 7 on the signs page becomes row -7, and Math.abs later
			// recovers 7.
			row.id = sign * c.getLong(0);
			row.name = c.getString(1);
			row.detail = c.getString(2);
			row.visible = c.getInt(3) != 0;
			result.add(row);
		}
		c.close();
	}

	private void addItems(WorkItemList items, ArrayList<Row> result, int sign) {
		for (WorkItem item : items) {
			Row row = new Row();
			row.id = sign * item.getId();
			row.detail = AppBase.getAppContext().getString(item.getTypeCode());
			// An unnamed work item shows its type label as its name, so name and detail are then
			// the same.
			row.name = item.getName() == null || item.getName().length() == 0 ? row.detail : item.getName();
			row.visible = item.isVisible();
			result.add(row);
		}
	}

	private void toggleVisible(Row row) {
		row.visible = !row.visible;
		int kind = getKind();
		// Math.abs turns a negated work item row back into its table id.
		Object[] args = new Object[]{row.visible ? 1 : 0, Math.abs(row.id)};
		if (kind == TRACKS || kind == POINTS) {
			SQLiteDatabase db = DatabaseManager.getMainWritable();
			db.execSQL(kind == TRACKS ? "update tracks set visible = ? where _id = ?" : "update wpoints set visible = ? where _id = ?", args);
			db.close();
		} else {
			SQLiteDatabase db = DatabaseManager.getExtraWritable();
			// On the signs page a negative id marks a work item, so the update goes to workitems;
			// on the works page every row goes there.
			db.execSQL(row.id > 0 && kind == SIGNS ? "update signs set visible = ? where _id = ?" : "update workitems set visible = ? where _id = ?", args);
			db.close();
		}
		adapter.notifyDataSetChanged();
		// Only track and point changes are reported; signs and work items change visibility
		// without a callback.
		ProjectPagerAdapter.ProjectPagerListener listener = owner.getListener();
		if (listener != null) {
			if (kind == TRACKS) {
				listener.onTrackChanged();
			} else if (kind == POINTS) {
				listener.onPointChanged();
			}
		}
	}

	private void onRowClicked(Row row) {
		ProjectPagerAdapter.ProjectPagerListener listener = owner.getListener();
		if (listener == null) {
			return;
		}
		switch (getKind()) {
			case TRACKS:
				listener.onShowTrack(row.id);
				break;
			case POINTS:
				listener.onShowPoint(row.id);
				break;
			// The signed id is passed as it is, so a negative id reaches onEditItem for a sign
			// post work item.
			case SIGNS:
				listener.onEditItem(row.id);
				break;
			default:
				listener.onEditWorkItem(row.id);
				break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_data, container, false);
		ListView list = (ListView) view.findViewById(R.id.list);
		adapter = new RowAdapter();
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The click position indexes the same cached rows the adapter displayed.
				onRowClicked(getRows().get(position));
			}
		});
		return view;
	}

	/**
	 * On an empty page this is true for either value.
	 */
	@Override
	public boolean areAllSelected(boolean selected) {
		for (Row row : getRows()) {
			if (row.selected != selected) return false;
		}
		return true;
	}

	@Override
	public boolean hasItems() {
		return getRows().size() > 0;
	}

	@Override
	public boolean hasSelection() {
		// True once any row is selected; an empty page has no selection because
		// areAllSelected(false) is then true.
		return !areAllSelected(false);
	}

	@Override
	public boolean hasVisibility() {
		return true;
	}

	@Override
	public boolean areAllVisible(boolean visible) {
		for (Row row : getRows()) {
			if (row.visible != visible) return false;
		}
		return true;
	}

	private class RowAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return getRows().size();
		}

		@Override
		public Object getItem(int position) {
			return getRows().get(position);
		}

		@Override
		public long getItemId(int position) {
			return getRows().get(position).id;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_project_full, null);
			}
			// The listeners capture this row, so a recycled view gets new listeners on every bind.
			final Row row = getRows().get(position);
			((TextView) view.findViewById(R.id.txtName)).setText(row.name);
			((TextView) view.findViewById(R.id.txtComments)).setText(row.detail);
			ImageView checkView = (ImageView) view.findViewById(R.id.imgChecked);
			checkView.setImageResource(row.selected ? R.drawable.ic_btn_check_on : R.drawable.ic_btn_check_off);
			checkView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Selection is kept in memory only, and nothing is written to a database.
					row.selected = !row.selected;
					notifyDataSetChanged();
					if (owner.getListener() != null) {
						owner.getListener().onSelectionChanged();
					}
				}
			});
			ImageView visibleView = (ImageView) view.findViewById(R.id.imgView);
			visibleView.setImageResource(row.visible ? R.drawable.ic_btn_show : R.drawable.ic_btn_hide);
			visibleView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					toggleVisible(row);
				}
			});
			return view;
		}
	}

}
