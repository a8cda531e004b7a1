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
import android.view.View;

/**
 * Edits one side of a complex sign: the sub-sign standing in that direction and its plate, which
 * may point another way than the side.
 */
public class SignPointDialog extends DialogFragment {

	public interface SignPointListener {
		void onSaved(Sign sign);
	}

	private Sign sign;
	private boolean isNew;
	private int letterIconRes;
	private SignPointListener listener;

	public void setData(Sign sign, boolean isNew, int letterIconRes) {
		this.sign = sign;
		this.isNew = isNew;
		this.letterIconRes = letterIconRes;
	}

	public void setListener(SignPointListener listener) {
		this.listener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Activity activity = super.getActivity();
		LayoutInflater inflater = LayoutInflater.from(activity);
		View view = inflater.inflate(R.layout.dialog_sign_item, null);
		final SignItemForm form = new SignItemForm(activity, view, true);
		final SignItem item = sign.getItems().size() == 0 ? null : sign.getItems().get(0);
		form.load(item, item == null ? sign.getDirection() : item.getDirection());

		return new AlertDialog.Builder(activity)
				.setCustomTitle(DialogUtils.createTitleView(inflater, letterIconRes, super.getString(R.string.sign_add_sign)))
				.setView(view)
				.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						save(form, item);
					}
				})
				.setNegativeButton(R.string.label_cancel, null)
				.create();
	}

	/**
	 * A new side without names is dropped. A plate turned to another arrow is stored anew, because
	 * a plate's direction is fixed.
	 */
	private void save(SignItemForm form, SignItem item) {
		if (isNew && form.isEmpty()) {
			return;
		}
		Sign.Direction arrow = form.getArrow();
		if (item != null && item.getDirection() != arrow) {
			sign.removeItem(item);
			item = null;
		}
		if (item == null) {
			item = new SignItem(arrow);
			sign.getItems().add(item);
		}
		form.save(item);
		if (listener != null) {
			listener.onSaved(sign);
		}
	}

}
