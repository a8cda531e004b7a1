/*
 * Dialog that lets the user choose between sharing and SMS and reports the choice through
 * SendToInterface. Orientation is locked when the dialog is built and restored in onDismiss using
 * the saved activity. The mail text maps to Share and the SMS text maps to Sms. A tap dismisses
 * the dialog before notifying the listener, which may be null. The dialog cannot be cancelled by
 * back or an outside touch, only by its cancel button.
 */
package sollerix.lib.activities;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.utils.DialogUtils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

public class DialogSendTo extends android.support.v4.app.DialogFragment {

	/**
	 * Saved in onCreateDialog so that onDismiss restores rotation on the same activity it locked.
	 */
	private Activity activity;

	public interface SendToInterface {

		public enum SendToType {
			Sms, Share
		}

		void onSendToSelected(SendToType sendTo);
	}

	private SendToInterface sendToListener;

	private void dismissSelf() {
		super.dismiss();
	}
	
	/**
	 * Dismisses first, then notifies the listener if one is set, so a new dialog opened in the
	 * callback is not affected by this dismissal.
	 */
	private void notifySendTo(SendToInterface.SendToType sendTo) {

		dismissSelf();

		if (sendToListener != null) {
			sendToListener.onSendToSelected(sendTo);
		}

	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		activity = getActivity();

		Shared.lockOrientation(activity);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		LayoutInflater inflater = LayoutInflater.from(activity);

		// Inflate and set the layout for the dialog
		// Pass null as the parent view because its going in the dialog layout
		View view = inflater.inflate(R.layout.dialog_send_with, null);

		final TextView mail = (TextView) view.findViewById(R.id.txtMail);
		mail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				notifySendTo(SendToInterface.SendToType.Share);
			}
		});

		final TextView sms = (TextView) view.findViewById(R.id.txtSms);
		sms.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				notifySendTo(SendToInterface.SendToType.Sms);

			}
		});

		builder.setView(view);

		builder.setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dismissSelf();
			}
		});

		View titleView = DialogUtils.createTitleView(inflater, R.drawable.ic_launcher, getString(R.string.label_share_msg));

		builder.setCustomTitle(titleView);

		AlertDialog alertDialog = builder.create();
		// With both cancel paths off, a choice or the cancel button is the only way to close the
		// dialog.
		alertDialog.setCancelable(false);
		alertDialog.setCanceledOnTouchOutside(false);

		alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		return alertDialog;
	}

	public void setSendToListener(SendToInterface sendToListener) {
		this.sendToListener = sendToListener;

	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		Shared.applyRotationDefault(activity);

		super.onDismiss(dialog);
	}

}
