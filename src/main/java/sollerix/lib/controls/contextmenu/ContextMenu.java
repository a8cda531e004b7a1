/*
 * Collects items in a list before the dialog is shown, then builds an alert dialog whose adapter
 * renders each item as a text row, with its icon on the left and, for check items, a check box
 * drawable on the right. Items and the listener live only in this fragment instance, so they must
 * be added before the dialog is created. A recreated instance has none and closes itself at start.
 */
package sollerix.lib.controls.contextmenu;

import sollerix.lib.R;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A small dialog listing actions, each with an optional icon; check items also show whether they
 * are checked. A click closes the menu and reports the item's id, with the checked state the item
 * takes by the click (False for plain items).
 */
@SuppressWarnings("deprecation")
public class ContextMenu extends DialogFragment {

	public enum CheckState {
		True, False
	}

	public interface OnItemClickListener {
		void onItemClick(int result, CheckState value);
	}

	private static class Item {
		final int id;
		final int icon;
		final int label;
		// null for plain items
		final CheckState state;

		Item(int id, int icon, int label, CheckState state) {
			this.id = id;
			this.icon = icon;
			this.label = label;
			this.state = state;
		}
	}

	private final ArrayList<Item> items = new ArrayList<Item>();
	private Activity owner;
	private OnItemClickListener listener;

	public void setOwner(Activity owner) {
		this.owner = owner;
	}

	public void addItem(int id, int icon, int label) {
		items.add(new Item(id, icon, label, null));
	}

	public void addCheckItem(int id, int icon, int label, CheckState state) {
		items.add(new Item(id, icon, label, state));
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		this.listener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// An owner set through setOwner takes precedence over the attached activity as the context
		// for the rows and the dialog.
		final Context context = owner != null ? owner : getActivity();
		BaseAdapter adapter = new BaseAdapter() {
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
				return items.get(position).id;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				Item item = items.get(position);
				// Recycled rows are reused, so every property is set again on each call.
				TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
				int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
				view.setText(item.label);
				view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
				view.setTextColor(0xFF212121);
				view.setGravity(Gravity.CENTER_VERTICAL);
				view.setMinHeight(padding * 3);
				view.setPadding(padding, 0, padding, 0);
				view.setCompoundDrawablePadding(padding);
				int check = item.state == null ? 0
						: (item.state == CheckState.True ? R.drawable.ic_btn_check_on : R.drawable.ic_btn_check_off);
				// The icon goes on the left and the check drawable on the right, and a zero id
				// leaves that side empty.
				view.setCompoundDrawablesWithIntrinsicBounds(item.icon, 0, check, 0);
				return view;
			}
		};
		return new AlertDialog.Builder(context).setAdapter(adapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Item item = items.get(which);
				// The reported state is the opposite of the shown one: False gives True, True
				// gives False, and a plain item with a null state gives False.
				CheckState state = item.state == CheckState.False ? CheckState.True : CheckState.False;
				// The dialog is dismissed before the listener runs, so the menu is already closing
				// when the listener's action starts.
				dismiss();
				if (listener != null) {
					listener.onItemClick(item.id, state);
				}
			}
		}).create();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Recreated by the system (for example after a rotation) the menu has lost its items and
		// its listener, so it closes.
		if (items.isEmpty()) {
			dismissAllowingStateLoss();
		}
	}
}
