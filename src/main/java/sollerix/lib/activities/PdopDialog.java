package sollerix.lib.activities;

import sollerix.lib.R;
import sollerix.lib.utils.DialogUtils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Tells that the GPS accuracy (PDOP) went beyond the limit, or came back within it.
 */
public class PdopDialog extends DialogFragment {

	public interface OnClosedListener {
		void onClosed();
	}

	private boolean highPdop;
	private OnClosedListener listener;

	public void configure(boolean highPdop, OnClosedListener listener) {
		this.highPdop = highPdop;
		this.listener = listener;
	}

	/**
	 * True when the dialog reports a high PDOP (low accuracy).
	 */
	public boolean getValue() {
		return highPdop;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setCustomTitle(DialogUtils.createTitleView(getActivity().getLayoutInflater(), R.drawable.ic_launcher, getString(R.string.prefs_pdop_accuracy_tracking)))
				.setMessage(highPdop ? R.string.msg_pdop_high : R.string.msg_pdop_good)
				.setPositiveButton(R.string.label_ok, null)
				.create();
	}

	/**
	 * Closed by its owner: the owner already knows, so the listener is not told.
	 */
	@Override
	public void dismiss() {
		listener = null;
		super.dismiss();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		if (listener != null) {
			listener.onClosed();
		}
	}
}
