/*
 * Builds a list dialog of adventures in the order given, labelling each with its name and, when
 * both the user's location and the adventure's start point are known, the distance between them.
 * setAdventures and setListener must run before the dialog is created, because onCreateDialog
 * reads the list once to build the labels. A tap hands the adventure at the tapped index back to
 * the listener.
 */
package sollerix.lib.activities;

import sollerix.lib.R;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventurePoint;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.TrackingData;
import sollerix.lib.utils.DialogUtils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * Lets the user pick one of several adventures, each shown with the distance to its start.
 */
public class AdventureSelectDialog extends DialogFragment {

	public interface AdventureSelectListener {
		void onAdventureSelected(Adventure adventure);
	}

	/**
	 * Starts as an empty list, so a dialog shown without setAdventures has no items instead of
	 * failing.
	 */
	private ArrayList<Adventure> adventures = new ArrayList<>();
	private TrackPoint location;
	private AdventureSelectListener listener;

	/**
	 * location may be null; the distances are left out then.
	 */
	public void setAdventures(ArrayList<Adventure> adventures, TrackPoint location) {
		this.adventures = adventures;
		this.location = location;
	}

	public void setListener(AdventureSelectListener listener) {
		this.listener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Labels are built by index, so the position the list reports on a tap maps straight back
		// to adventures.get(which).
		String[] names = new String[adventures.size()];
		for (int i = 0; i < names.length; i++) {
			Adventure adventure = adventures.get(i);
			names[i] = adventure.getName();
			AdventurePoint start = adventure.getStartPoint();
			if (location != null && start != null) {
				// The distance runs from the given location to the start point's location,
				// formatted by TrackingData.formatLongDistance and appended in parentheses after
				// the name.
				names[i] += " (" + TrackingData.formatLongDistance(location.distanceTo(start.getLocation())) + ")";
			}
		}
		return new AlertDialog.Builder(getActivity())
				.setCustomTitle(DialogUtils.createTitleView(getActivity().getLayoutInflater(), R.drawable.ic_start_adventures, getString(R.string.menu_adventures)))
				.setItems(names, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// With no listener a tap only closes the list; Cancel has a null handler
						// and simply dismisses.
						if (listener != null) {
							listener.onAdventureSelected(adventures.get(which));
						}
					}
				})
				.setNegativeButton(R.string.label_cancel, null)
				.create();
	}
}
