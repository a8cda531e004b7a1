/*
 * Builds a yes/no dialog with the app name as title, a message, caller-chosen button labels and an
 * optional check box beneath. Yes and No call onYes and onNo, and backing out with back or an
 * outside tap calls onCancel. Each check box toggle is reported at once through onOptionChanged,
 * not when the dialog closes. All setters must run before onCreateDialog, which reads the fields
 * once.
 */
package sollerix.lib.activities;

import sollerix.lib.R;
import sollerix.lib.utils.DialogUtils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;

/**
 * Asks a yes/no question, optionally with a check box whose state is reported at once.
 */
public class ConfirmDialog extends DialogFragment {

	public interface ConfirmListener {
		void onYes();
		void onNo();
		void onCancel();
		void onOptionChanged(boolean checked);
	}

	private String message = "";
	/**
	 * Default button labels, replaced by setMessage.
	 */
	private int yesRes = R.string.label_yes;
	private int noRes = R.string.label_no;
	private boolean showOption;
	/**
	 * Updated on every toggle, so it holds the box's current state and seeds the check box if
	 * onCreateDialog runs again on this instance.
	 */
	private boolean optionChecked;
	private ConfirmListener listener;

	public void setMessage(String message, int yesRes, int noRes) {
		this.message = message;
		this.yesRes = yesRes;
		this.noRes = noRes;
	}

	/**
	 * showOption adds the check box, checked tells its first state.
	 */
	public void setOptions(boolean showOption, boolean checked) {
		this.showOption = showOption;
		this.optionChecked = checked;
	}

	public void setListener(ConfirmListener listener) {
		this.listener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setCustomTitle(DialogUtils.createTitleView(getActivity().getLayoutInflater(), R.drawable.ic_launcher, getString(R.string.app_name)))
				.setMessage(message)
				.setPositiveButton(yesRes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (listener != null) {
							listener.onYes();
						}
					}
				})
				.setNegativeButton(noRes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (listener != null) {
							listener.onNo();
						}
					}
				});
		// Without showOption no view is set, so the dialog shows only the message and buttons.
		if (showOption) {
			CheckBox option = new CheckBox(getActivity());
			option.setText(R.string.confirm_option_near);
			option.setChecked(optionChecked);
			option.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton button, boolean checked) {
					optionChecked = checked;
					if (listener != null) {
						listener.onOptionChanged(checked);
					}
				}
			});
			builder.setView(option);
		}
		return builder.create();
	}

	/**
	 * Only a real cancel reaches here; the Yes and No buttons dismiss without calling onCancel, so
	 * the listener hears at most one of the three outcomes.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		if (listener != null) {
			listener.onCancel();
		}
	}
}
