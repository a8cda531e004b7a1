/*
 * Shows a list of four places where a mark can be painted and passes the tapped position to the
 * listener as the style. Set the listener with setListener; a tap without a listener only closes
 * the dialog.
 */
package sollerix.lib.signs;

import sollerix.lib.R;
import sollerix.lib.utils.DialogUtils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;

/**
 * Asks where a trail mark is painted: 0 tree, 1 pole, 2 power pole, 3 rock (the sub types of work
 * item type 1).
 */
public class SignTypeDialog extends DialogFragment {

	public interface TypeListener {
		void onTypeSelected(int style);
	}

	private TypeListener listener;

	public void setListener(TypeListener listener) {
		this.listener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Activity activity = super.getActivity();
		// The order of these strings is the style code, since the tapped index is passed on
		// unchanged: the fourth string, label_mark_on_rock, gives 3.
		String[] items = new String[]{
				super.getString(R.string.label_mark_on_tree),
				super.getString(R.string.label_mark_on_pole),
				super.getString(R.string.label_mark_on_pole_power),
				super.getString(R.string.label_mark_on_rock)};
		return new AlertDialog.Builder(activity)
				.setCustomTitle(DialogUtils.createTitleView(LayoutInflater.from(activity), R.drawable.ic_launcher, super.getString(R.string.work_item_1)))
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (listener != null) {
							listener.onTypeSelected(which);
						}
					}
				})
				.setNegativeButton(R.string.label_cancel, null)
				.create();
	}

}
