/*
 * Shows a point of interest's name as a title with the marker icon and its description as the
 * message, with one OK button that just closes it.
 */
package sollerix.lib.activities;

import sollerix.lib.R;
import sollerix.lib.utils.DialogUtils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Name and description of a point of interest on the map.
 */
public class PoiInfoDialog extends DialogFragment {

	private String title = "";
	private String description = "";

	/**
	 * Null values are stored as empty text, so onCreateDialog always has strings; call this before
	 * the dialog is created.
	 */
	public void setContent(String title, String description) {
		this.title = title == null ? "" : title;
		this.description = description == null ? "" : description;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setCustomTitle(DialogUtils.createTitleView(getActivity().getLayoutInflater(), R.drawable.ic_poi_marker, title))
				.setMessage(description)
				.setPositiveButton(R.string.label_ok, null)
				.create();
	}
}
