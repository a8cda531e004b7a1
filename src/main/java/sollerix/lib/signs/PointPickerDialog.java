/*
 * Lists the work item types built by WorkItemPickerAdapter and reports the kind of the tapped
 * entry. setOptions must be called before the dialog is created, because the adapter reads both
 * flags only in onCreateDialog. The listener is read at tap time, so it may be set later.
 */
package sollerix.lib.signs;

import sollerix.lib.R;
import sollerix.lib.signs.work.WorkItem;
import sollerix.lib.signs.work.WorkItemPickerAdapter;
import sollerix.lib.utils.DialogUtils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;

/**
 * Lists the work item types to choose from and reports the chosen type code.
 */
public class PointPickerDialog extends DialogFragment {

	public interface OnPointSelectedListener {
		void onPointSelected(int type);
	}

	private boolean excludeContainers;
	private boolean special;
	private OnPointSelectedListener listener;

	/**
	 * special lists only the special types (51 and up); otherwise types 1 to 13 are listed, without
	 * containers when excludeContainers is set.
	 */
	public void setOptions(boolean excludeContainers, boolean special) {
		this.excludeContainers = excludeContainers;
		this.special = special;
	}

	public void setOnPointSelectedListener(OnPointSelectedListener listener) {
		this.listener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Activity activity = super.getActivity();
		// final so the click handler reads the tapped row from the same adapter that fills the
		// list.
		final WorkItemPickerAdapter adapter = new WorkItemPickerAdapter(activity, excludeContainers, special);
		return new AlertDialog.Builder(activity)
				.setCustomTitle(DialogUtils.createTitleView(LayoutInflater.from(activity), R.drawable.ic_launcher, super.getString(R.string.label_type)))
				.setAdapter(adapter, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (listener != null) {
							// which is the row position, so it is mapped through the adapter to
							// its WorkItem, and that item's kind is reported rather than the
							// position.
							listener.onPointSelected(((WorkItem) adapter.getItem(which)).getKind());
						}
					}
				})
				.setNegativeButton(R.string.label_cancel, null)
				.create();
	}

}
