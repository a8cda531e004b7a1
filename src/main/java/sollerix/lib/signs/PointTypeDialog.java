/*
 * Shows four fixed choices and reports the position of the tapped one; Cancel only closes the
 * dialog.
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
 * Asks what to add at a point: 0 a point, 1 a sign post, 2 a trail mark, 3 a sign.
 */
public class PointTypeDialog extends DialogFragment {

	public interface Listener {
		void onSelected(int which);
	}

	private Listener listener;

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Activity activity = super.getActivity();
		// The listener receives the index into this array, so reordering these entries changes the
		// number every listener gets.
		String[] items = new String[]{
				super.getString(R.string.point_type_point),
				super.getString(R.string.sign_add_pole),
				super.getString(R.string.point_type_mark),
				super.getString(R.string.sign_add_sign)};
		return new AlertDialog.Builder(activity)
				.setCustomTitle(DialogUtils.createTitleView(LayoutInflater.from(activity), R.drawable.ic_launcher, super.getString(R.string.label_type)))
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The listener is read at tap time, so a listener set after creation is
						// still used.
						if (listener != null) {
							listener.onSelected(which);
						}
					}
				})
				.setNegativeButton(R.string.label_cancel, null)
				.create();
	}

}
