/*
 * A list adapter over a WorkItemList of child items. Each row shows the icon, type label and
 * parent size, with buttons that raise or lower the size and save it at once through saveNew, and
 * a delete button that asks first. Row clicks go to the OnItemClickListener by position. The
 * adapter changes the list object it was given, so the caller holding that list sees the removals.
 */
package sollerix.lib.signs.work;

import sollerix.lib.R;
import sollerix.lib.database.DatabaseManager;
import sollerix.lib.maps.layers.SvgBitmap;
import sollerix.lib.utils.DialogUtils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class WorkItemAdapter extends BaseAdapter
{
	private LayoutInflater inflater;
	private Context context;

	private WorkItemList items;
	private OnItemClickListener listener;

	public WorkItemAdapter(Context context, WorkItemList items)
	{
		this.context = context;
		this.inflater = LayoutInflater.from(context);

		this.items = items;
	}

	private void notifyItemSelected(int position)
	{
		if (listener != null)
			listener.onItemClick(position);
	}

	private void confirmDelete(final WorkItem item)
	{
		View view = DialogUtils.createTitleView(inflater, R.drawable.ic_launcher, context.getString(R.string.app_name));

		new AlertDialog.Builder(context)
				.setMessage("\n" + context.getString(R.string.delete_selected) + "\n")
				.setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						deleteItem(item);
					}
				})
				.setNegativeButton(R.string.label_no, null)
				.setCustomTitle(view)
				.show();
	}

	private void deleteItem(WorkItem item)
	{
		SQLiteDatabase database = DatabaseManager.getExtraWritable();

		if (database != null)
		{
			// The row leaves the database first, and the item leaves the list and the view
			// refreshes only if a writable database was returned.
			database.execSQL("delete from workitems where _id = " + item.getId());
			database.close();

			items.remove(item);

			super.notifyDataSetChanged();
		}
	}

	public WorkItemList getItems()
	{
		return this.items;
	}

	public void setListener(OnItemClickListener listener)
	{
		this.listener = listener;
	}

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
		// Ids are list positions, so they shift after a deletion.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		final WorkItem item = items.get(position);

		View resultView = convertView;

		ViewHolder holder = null;

		// A recycled row is reused only if it was built for the same position; otherwise a fresh
		// one is inflated. The cast relies on every row from this adapter carrying a ViewHolder
		// tag.
		if (resultView != null)
			if ((holder = (ViewHolder)resultView.getTag()).position != position)
				resultView = null;

		if (resultView == null)
		{
			resultView = inflater.inflate(R.layout.list_item_workitem_child, null);

			holder = new ViewHolder();

			holder.position = position;

			holder.icon = (ImageView)resultView.findViewById(R.id.img);
			holder.addButton = (ImageView)resultView.findViewById(R.id.imgAdd);
			holder.removeButton = (ImageView)resultView.findViewById(R.id.imgRemove);
			holder.deleteButton = (ImageView)resultView.findViewById(R.id.imgDelete);
			holder.icon = (ImageView)resultView.findViewById(R.id.img);
			holder.nameText = (TextView)resultView.findViewById(R.id.txt);
			holder.countText = (TextView)resultView.findViewById(R.id.txtCount);

			resultView.setTag(holder);
		}

		holder.icon.setImageBitmap(SvgBitmap.loadSvgBitmapForView(item.getIconPath(), SvgBitmap.ViewType.Medium));
		holder.nameText.setText(item.getTypeCode());
		holder.countText.setText(Integer.toString(item.getParentSize()));

		// Listeners are set again on every call so they capture this call's item and position.
		holder.addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				item.setParentSize(item.getParentSize() + 1);
				item.saveNew();
				notifyDataSetChanged();
			}
		});

		holder.removeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int parentSize = item.getParentSize();

				// The count never drops below 1: a size of 2 becomes 1, and at 1 the click does
				// nothing.
				if (parentSize < 2)
					return;

				item.setParentSize(parentSize - 1);
				item.saveNew();

				notifyDataSetChanged();
			}
		});

		holder.deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmDelete(item);
			}
		});

		resultView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				notifyItemSelected(position);
			}
		});

		return resultView;
	}

	private class ViewHolder
	{
		/**
		 * The position the row was inflated for, checked before the row is reused.
		 */
		int position;

		ImageView icon, addButton, removeButton, deleteButton;
		TextView nameText, countText;
	}

	public interface OnItemClickListener
	{
		void onItemClick(int position);
	}
}
