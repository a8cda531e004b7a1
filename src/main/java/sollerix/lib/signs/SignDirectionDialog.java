/*
 * Edits the one plate of a sign that faces a given direction. setData must be called before the
 * dialog is created; it maps the angle to a Sign.Direction. onCreateDialog loads the first plate
 * facing that direction, if any, into a SignItemForm. OK passes the form to save, which adds,
 * updates or removes the plate on the sign and then tells the listener.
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
import android.view.View;

/**
 * Edits the plate of a simple sign that points in one direction. Clearing both names of a stored
 * plate removes it.
 */
public class SignDirectionDialog extends DialogFragment {

	public interface SignDirectionListener {
		void onSaved(Sign sign, Sign.Direction direction);
	}

	private Sign sign;
	private Sign.Direction direction;
	private SignDirectionListener listener;

	public void setData(Sign sign, int degrees) {
		this.sign = sign;
		// Angles are reduced to a Direction here, and that Direction selects the plate and the
		// title icon.
		this.direction = Sign.Direction.fromDegrees(degrees);
	}

	public void setListener(SignDirectionListener listener) {
		this.listener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Activity activity = super.getActivity();
		LayoutInflater inflater = LayoutInflater.from(activity);
		View view = inflater.inflate(R.layout.dialog_sign_item, null);
		final SignItemForm form = new SignItemForm(activity, view, false);
		SignItemList items = sign.getItems().filterByDirection(direction);
		// Only the first plate facing the direction is edited; null means the sign has none there
		// yet.
		final SignItem item = items.size() == 0 ? null : items.get(0);
		form.load(item, direction);

		return new AlertDialog.Builder(activity)
				.setCustomTitle(DialogUtils.createTitleView(inflater, direction.getIconResId(), super.getString(R.string.sign_add_sign)))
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

	private void save(SignItemForm form, SignItem item) {
		if (item == null) {
			// An empty form with no plate stores nothing and does not call the listener.
			if (form.isEmpty()) {
				return;
			}
			item = new SignItem(direction);
			// The sort position is the plate count before adding, e.g. 2 when two plates exist.
			item.setSortPos(sign.getItems().size());
			form.save(item);
			sign.getItems().add(item);
		} else if (form.isEmpty()) {
			// An emptied form removes the existing plate.
			sign.removeItem(item);
		} else {
			form.save(item);
		}
		// Reached after an add, an update or a removal, but not when an empty new plate was
		// skipped.
		if (listener != null) {
			listener.onSaved(sign, direction);
		}
	}

}
