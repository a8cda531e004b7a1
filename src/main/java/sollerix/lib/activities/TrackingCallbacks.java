package sollerix.lib.activities;

import sollerix.lib.R;
import sollerix.lib.database.DatabaseManager;
import sollerix.lib.settings.Preferences;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.Waypoint;
import sollerix.lib.tracking.WaypointIconAdapter;
import sollerix.lib.utils.DialogUtils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

/**
 * Edits a waypoint: a new one at the map cross (or at the GPS position), or a stored one, which
 * can also be deleted. The activity the dialog is attached to hears of the result.
 */
public class TrackingCallbacks extends DialogFragment {

	/**
	 * Implemented by the map screen.
	 */
	public interface DirectionsListener {
		void onWaypointSaved(Waypoint waypoint, boolean export);
		void onWaypointRemoved(Waypoint waypoint);
		void onWaypointChecked(Waypoint waypoint);
		void onWaypointSelected(Waypoint waypoint);
		void showPdopDialog(boolean highPdop);
		void refreshCoordinates();
	}

	private Waypoint waypoint;
	private boolean isNew;
	private TrackPoint gpsPoint;
	private TrackPoint crossPoint;

	/**
	 * gpsPoint and crossPoint may be null; a new point can only be moved to one that is given.
	 */
	public void setup(Waypoint waypoint, boolean isNew, TrackPoint gpsPoint, TrackPoint crossPoint) {
		this.waypoint = waypoint;
		this.isNew = isNew;
		this.gpsPoint = gpsPoint;
		this.crossPoint = crossPoint;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept across recreation, so the point being edited stays with the dialog.
		setRetainInstance(true);
	}

	@Override
	public void onDestroyView() {
		// The kept dialog is only hidden here; its dismiss message would remove this fragment.
		if (getDialog() != null) {
			getDialog().setDismissMessage(null);
		}
		super.onDestroyView();
	}

	private DirectionsListener getListener() {
		return getActivity() instanceof DirectionsListener ? (DirectionsListener) getActivity() : null;
	}

	private void save(View view) {
		waypoint.setName(((EditText) view.findViewById(R.id.txtName)).getText().toString().trim());
		waypoint.setComment(((EditText) view.findViewById(R.id.txtComment)).getText().toString().trim());
		int symbol = (int) ((Spinner) view.findViewById(R.id.spinnerSymbol)).getSelectedItemId();
		waypoint.setSymbol(symbol);
		if (isNew) {
			Preferences.getInstance().setLastPointIcon(symbol);
			TrackPoint point = ((RadioButton) view.findViewById(R.id.radioGps)).isChecked() ? gpsPoint : crossPoint;
			if (point != null) {
				waypoint.setLatitude(point.getLatitude());
				waypoint.setLongitude(point.getLongitude());
				waypoint.setAltitude((int) point.getAltitude());
			}
		}
		SQLiteDatabase db = DatabaseManager.getMainWritable();
		if (db != null) {
			waypoint.save(db);
			db.close();
		}
		DirectionsListener listener = getListener();
		if (listener != null) {
			listener.onWaypointSaved(waypoint, ((CheckBox) view.findViewById(R.id.chkShare)).isChecked());
		}
	}

	private void delete() {
		SQLiteDatabase db = DatabaseManager.getMainWritable();
		if (db != null) {
			db.delete("wpoints", "_id = ?", new String[] { Long.toString(waypoint.getDbId()) });
			db.close();
		}
		DirectionsListener listener = getListener();
		if (listener != null) {
			listener.onWaypointRemoved(waypoint);
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_point, null);
		((EditText) view.findViewById(R.id.txtName)).setText(waypoint.getName());
		((EditText) view.findViewById(R.id.txtComment)).setText(waypoint.getComment());

		WaypointIconAdapter icons = new WaypointIconAdapter(getActivity(), false);
		Spinner symbols = (Spinner) view.findViewById(R.id.spinnerSymbol);
		symbols.setAdapter(icons);
		symbols.setSelection(icons.getIconIndex(isNew ? Preferences.getInstance().getLastPointIcon() : waypoint.getSymbol()));

		// Only a new point chooses its place, and only between the points that are known.
		if (isNew && gpsPoint != null && crossPoint != null) {
			((RadioButton) view.findViewById(R.id.radioCross)).setChecked(true);
		} else {
			view.findViewById(R.id.groupLocation).setVisibility(View.GONE);
			((RadioButton) view.findViewById(R.id.radioGps)).setChecked(crossPoint == null);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setCustomTitle(DialogUtils.createTitleView(getActivity().getLayoutInflater(), R.drawable.ic_float_menu_point_add, waypoint.getName()))
				.setView(view)
				.setPositiveButton(R.string.menu_save, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						save(view);
					}
				})
				.setNegativeButton(R.string.label_cancel, null);
		if (!isNew) {
			builder.setNeutralButton(R.string.menu_delete, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					delete();
				}
			});
		}
		return builder.create();
	}
}
