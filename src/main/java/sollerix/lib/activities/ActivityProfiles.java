/*
 * Lists the activity profiles and opens an edit dialog for the tapped one, with time and distance
 * interval fields and a color swatch that opens a color picker. Save writes the values into the
 * profile, stores it and rebuilds the list adapter so the rows show the new values. Cancel leaves
 * the profile untouched, including any color that was picked.
 */
package sollerix.lib.activities;

import sollerix.lib.BaseActivity;
import sollerix.lib.R;
import sollerix.lib.tracking.ActivityProfile;
import sollerix.lib.tracking.TrackAdapter;
import sollerix.lib.utils.DialogUtils;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

/**
 * The tracking profile of each activity type: recording intervals and track color, edited one at
 * a time and stored in the profiles table.
 */
public class ActivityProfiles extends BaseActivity {

	private ListView listView;
	private TrackAdapter adapter;

	@Override
	protected boolean shouldHandleBack() {
		return false;
	}

	/**
	 * Blank or non-numeric text keeps the old value; the text is trimmed first, so " 30 " gives
	 * 30, while "3.5" falls back.
	 */
	private static int parseInt(EditText field, int fallback) {
		try {
			return Integer.parseInt(field.getText().toString().trim());
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	private void showProfiles() {
		// A fresh adapter each time, so the rows are built again after a save.
		adapter = new TrackAdapter(this);
		listView.setAdapter(adapter);
	}

	private void editProfile(final ActivityProfile profile) {
		final View view = getLayoutInflater().inflate(R.layout.dialog_profile, null);
		final EditText timeView = (EditText) view.findViewById(R.id.txtTimeInterval);
		final EditText distanceView = (EditText) view.findViewById(R.id.txtDistanceInterval);
		final View colorView = view.findViewById(R.id.imgColor);
		// A one-element array so the picker callback, which can only capture final locals, can
		// replace the chosen color.
		final int[] color = { profile.getColor() };
		timeView.setText(Integer.toString(profile.getTimeInterval()));
		distanceView.setText(Integer.toString(profile.getDistanceInterval()));
		colorView.setBackgroundColor(color[0]);
		colorView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ColorPickerDialog picker = new ColorPickerDialog();
				picker.setListener(new ColorPickerDialog.PointerColorListener() {
					@Override
					public void onColorChanged(int value) {
						// Only the dialog's local color and swatch change here; the profile gets
						// the color on Save.
						color[0] = value;
						colorView.setBackgroundColor(value);
					}
				});
				picker.setup(ActivityProfiles.this, color[0], false);
				picker.show(getFragmentManager(), "ProfileColor");
			}
		});

		new AlertDialog.Builder(this)
				.setCustomTitle(DialogUtils.createTitleView(getLayoutInflater(), profile.getIconRes(), getString(profile.getNameRes())))
				.setView(view)
				.setPositiveButton(R.string.menu_save, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Values are read only on Save, and each field keeps the profile's current
						// value if its text does not parse.
						profile.setTimeInterval(parseInt(timeView, profile.getTimeInterval()));
						profile.setDistanceInterval(parseInt(distanceView, profile.getDistanceInterval()));
						profile.setColor(color[0]);
						profile.save();
						showProfiles();
					}
				})
				.setNegativeButton(R.string.label_cancel, null)
				.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_data);
		ActionBar actionBar = getActionBar();
		actionBar.setTitle(R.string.menu_profiles);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);

		listView = (ListView) findViewById(R.id.list);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The adapter's items are the profiles themselves, so the tapped row object is
				// edited in place.
				editProfile((ActivityProfile) adapter.getItem(position));
			}
		});
		showProfiles();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return item.getItemId() == android.R.id.home ? finishActivity() : super.onOptionsItemSelected(item);
	}
}
