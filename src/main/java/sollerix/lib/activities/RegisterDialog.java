package sollerix.lib.activities;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.settings.Preferences;
import sollerix.lib.utils.DialogUtils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;

/**
 * Registers the app with the user's e-mail. The mail is stored and the registration state is
 * read again; the dialog stays open until a valid mail is given or it is cancelled.
 */
public class RegisterDialog extends DialogFragment {

	public interface RegisterCallback {
		void onRegistered();
	}

	private RegisterCallback callback;

	public void setCallback(RegisterCallback callback) {
		this.callback = callback;
	}

	private boolean register(EditText mailView) {
		String mail = mailView.getText().toString().trim();
		if (!Patterns.EMAIL_ADDRESS.matcher(mail).matches()) {
			mailView.setError(getString(R.string.msg_no_mail));
			mailView.requestFocus();
			return false;
		}
		Preferences.getInstance().setTopoGuideMail(mail);
		AppBase.resetRegistrationState();
		if (callback != null) {
			callback.onRegistered();
		}
		return true;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final EditText mailView = new EditText(getActivity());
		mailView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		mailView.setHint(R.string.label_account_mail);
		mailView.setText(Preferences.getInstance().getTopoGuideMail());
		final AlertDialog dialog = new AlertDialog.Builder(getActivity())
				.setCustomTitle(DialogUtils.createTitleView(getActivity().getLayoutInflater(), R.drawable.ic_launcher, getString(R.string.register_title)))
				.setMessage(R.string.register_message)
				.setView(mailView)
				.setPositiveButton(R.string.label_ok, null)
				.setNegativeButton(R.string.label_cancel, null)
				.create();
		// The positive button is wired after showing, so a wrong mail does not close the dialog.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface d) {
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (register(mailView)) {
							dismiss();
						}
					}
				});
			}
		});
		return dialog;
	}
}
