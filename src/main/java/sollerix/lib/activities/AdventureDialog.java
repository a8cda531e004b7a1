/*
 * Builds an alert showing an adventure's name with its small icon, and a message made from its
 * arrival text and description as selected by setAdventure. These fields are read when the dialog
 * is created.
 */
package sollerix.lib.activities;

import sollerix.lib.R;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.layers.SvgBitmap;
import sollerix.lib.utils.DialogUtils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

/**
 * The texts of one adventure: its arrival message and its description, each when asked for.
 */
public class AdventureDialog extends DialogFragment {

	private Adventure adventure;
	private boolean showMessage;
	private boolean showDescription;

	public void setAdventure(Adventure adventure, boolean showMessage, boolean showDescription) {
		this.adventure = adventure;
		this.showMessage = showMessage;
		this.showDescription = showDescription;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// For example, message "Welcome" and description "Old mill" give "Welcome\n\nOld mill";
		// the blank line is added only when both parts are present.
		StringBuilder text = new StringBuilder();
		String title = getString(R.string.app_name);
		// Without an adventure, the title is the app name, no icon is drawn and the text is empty.
		if (adventure != null) {
			title = adventure.getName();
			if (showMessage) {
				text.append(adventure.getMessage());
			}
			if (showDescription && adventure.getDescription().length() != 0) {
				if (text.length() != 0) {
					text.append("\n\n");
				}
				text.append(adventure.getDescription());
			}
		}
		return new AlertDialog.Builder(getActivity())
				.setCustomTitle(DialogUtils.createTitleView(getActivity().getLayoutInflater(),
						adventure == null ? null : SvgBitmap.getAdventureBitmap(adventure, SvgBitmap.ViewType.Small), title))
				.setMessage(text.toString())
				.setPositiveButton(R.string.label_ok, null)
				.create();
	}
}
