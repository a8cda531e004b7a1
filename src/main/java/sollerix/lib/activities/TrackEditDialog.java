/*
 * Shows a dialog for viewing and editing one track's name, line width and color style, with
 * read-only statistics and buttons to select, graph or delete the track. The host must call
 * setTrack or setTrackState before the dialog is created, because onCreateDialog reads the track
 * and both flags to build its views. The listener comes from setListener, or from an attaching
 * activity that implements it. Width and color edits are written straight into the Track object,
 * and the listener is told on save, select, delete or cancel. The canDismiss flag lets saveTrack
 * keep the dialog open on an empty name, and onDismiss restores the rotation locked at creation
 * only while that flag allows it.
 */
package sollerix.lib.activities;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.database.DatabaseManager;
import sollerix.lib.tracking.ColorSpinnerAdapter;
import sollerix.lib.tracking.Track;
import sollerix.lib.utils.DateTime;
import sollerix.lib.utils.DialogUtils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.NumberFormat;

public class TrackEditDialog extends DialogFragment implements ColorPickerDialog.PointerColorListener {
	
	/**
	 * Callbacks through which the host learns the outcome; each receives the same Track instance
	 * the dialog edited.
	 */
	public interface TrackEditListener {
		void onTrackSelected(Track track);
		void onTrackSaved(Track track, boolean share);
		void onTrackDeleted(Track track);
		void onEditCancelled(Track track);
	}
	
	private Activity activity;
	private TrackEditListener listener;
	private Track track;
	/**
	 * When set, the name appears as a hint instead of text, the select and graph buttons are
	 * hidden, the share box is shown, no cancel button is added and every key press is consumed.
	 */
	private boolean readOnly;
	private boolean trackStopped;

	private TextView nameView;
	private TextView sizeView;
	private ImageView colorView;

	private FrameLayout colorRangeLayout;
	private FrameLayout rangeTypeLayout;

	private Spinner colorSpinner;

	private CheckBox shareCheckBox;

	/**
	 * Checked by onDismiss; saveTrack clears it on an empty name so the dialog stays up, and the
	 * other exit paths set it back to true before dismissing.
	 */
	private boolean canDismiss = true;	
	
	/**
	 * Splits the count by base 60 and passes hours, minutes and seconds to the format in that
	 * order; e.g. 3725 leaves 5 seconds, then 62 gives 2 minutes and 1 hour.
	 */
	private String formatDuration(long duration, String format) {
		int sec  = (int)(duration % 60);
		duration = duration / 60;
		int minutes = (int)(duration % 60);
		
		int hours = (int)(duration / 60);
		return String.format(format, hours, minutes, sec);
	}
	
	/**
	 * The listener is notified before dismissing and receives the track with any width or color
	 * changes already applied by this dialog.
	 */
	private void cancelEdit() {
		if (listener != null) {
			listener.onEditCancelled(track);
		}
		canDismiss = true;
		super.dismiss();
	}
	
	/**
	 * Position 0 shows the single color swatch, which opens the picker on tap; any other position
	 * shows the range type layout instead.
	 */
	private void updateRangeVisibility(int position) {
		// The first spinner entry uses a single color
		boolean singleColor = position == 0;
		colorRangeLayout.setVisibility(singleColor ? View.VISIBLE : View.GONE);
		rangeTypeLayout.setVisibility(singleColor ? View.GONE : View.VISIBLE);
	}
	
	/**
	 * Stores the width on the track, then fills the label from the track's value, so the label
	 * shows whatever the track kept.
	 */
	@SuppressLint("StringFormatMatches")
	private void setTrackWidth(int width) {
		track.setWidth(width);
		sizeView.setText(String.format(activity.getString(R.string.label_width), track.getWidth()));
	}
	
	private void setTrackColor(int color) {
		track.setColor(color);
		colorView.setImageDrawable(new ColorDrawable(color));
		colorView.invalidate();
	}
	
	/**
	 * Only opens a yes/no prompt and returns false at once; the deletion itself runs from the yes
	 * button through deleteTrack, which dismisses this dialog.
	 */
	@SuppressLint("StringFormatMatches")
	private boolean confirmDelete() {
		LayoutInflater inflater = activity.getLayoutInflater();
		AlertDialog.Builder builder = new AlertDialog.Builder(activity)
		.setCustomTitle(DialogUtils.createTitleView(inflater, R.drawable.ic_launcher, activity.getString(R.string.app_name)))
		.setMessage(activity.getString(R.string.msg_delete_track, track.getName()))
		.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				deleteTrack();
			}
		})
		.setNegativeButton(android.R.string.no, null);
		AlertDialog dialog = builder.create();
		dialog.show();
		return false;
	}
	
	/**
	 * Does nothing without a listener, so the dialog stays open; an exception thrown by the
	 * listener is swallowed and the dialog is dismissed anyway.
	 */
	private  void deleteTrack() {
		if (listener != null) {
			try {
				listener.onTrackDeleted(track);
			}
			catch (Exception ex) {
			}
			canDismiss = true;
			super.dismiss();
		}
	}
	
	/**
	 * The picker starts from the track's current color and reports back through onColorChanged,
	 * which updates both the track and the swatch.
	 */
	private void showColorPicker() {
        ColorPickerDialog dlg = new ColorPickerDialog();
        dlg.setListener(TrackEditDialog.this);
        dlg.setup(activity, track.getColor(), false);
        dlg.show(activity.getFragmentManager(), "ColorChange");
	}
	
	private void openGraph() {
		// A track with id 0 is not opened, since the graph screen is given this id as its key.
		if ((track == null) || (track.getId() == 0)) return;
		Intent intent = new Intent(activity, ActivityTrackGragh.class);
		intent.putExtra("track_id", track.getId());
		intent.putExtra("track_name", track.getName());
		super.startActivity(intent);
	}
	
	/**
	 * A hidden track is made visible both in memory and in the tracks table before the listener
	 * hears of the selection.
	 */
	private void selectTrack() {
		if (track.isVisible() == false) {
			track.toggleVisible();
			SQLiteDatabase db = DatabaseManager.getMainWritable();
			db.execSQL("update tracks set visible = 1 where _id = " + track.getId());
			db.close();
		}
		if (listener != null) {
			listener.onTrackSelected(track);
		}
		if (readOnly == false) {
			canDismiss = true;
			super.dismiss();
		}
	}

	private void saveTrack() {
		// Read view values into track object
		String tname = nameView.getText().toString();
		// In read-only mode the name is held only as a hint, so an untouched field falls back to
		// it.
		if ((readOnly) && (tname.length() == 0)) {
			tname = nameView.getHint().toString();
		}
		if (tname.length() == 0) {
			// Don't allow an empty track name
			View customTitle = DialogUtils.createTitleView(activity.getLayoutInflater(),
					R.drawable.ic_launcher, activity.getString(R.string.app_name));
			AlertDialog.Builder builder = new AlertDialog.Builder(activity)
			.setCustomTitle(customTitle)
			.setMessage(R.string.alert_name)
			.setPositiveButton(android.R.string.ok, null);
			builder.show();
			// Keeps the dialog up: the OK handler installed in onShow does not dismiss, and this
			// flag makes onDismiss skip its work.
			canDismiss = false;
		}
		else {
			track.setName(tname);
			// The spinner position maps directly to the color style value, the same mapping used
			// when the spinner is preset in onCreateDialog.
			track.setColorStyle(Shared.TrackColor.fromValue(colorSpinner.getSelectedItemPosition()));
			canDismiss = true;
			if (listener != null) {
				// Dismissed before the listener runs, and only when a listener exists; without one
				// the values are still written to the track but the dialog stays open.
				super.dismiss();
				listener.onTrackSaved(track, shareCheckBox.isChecked());
			}
		}
	}

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	activity = super.getActivity();
    	// Locked here and restored in onDismiss once dismissal is allowed.
    	Shared.lockOrientation(activity);
    	// No fraction digits for distances and altitudes; it is switched to one digit further down
    	// before the speeds are formatted, so the order of these steps matters.
    	NumberFormat nf = NumberFormat.getInstance();
    	nf.setMinimumFractionDigits(0);
    	nf.setMaximumFractionDigits(0);
    	LayoutInflater inflater = LayoutInflater.from(activity);
    	
        View view = inflater.inflate(R.layout.dialog_track, null);

        // Init controls
        nameView = (TextView)view.findViewById(R.id.txtName);
        if (readOnly) {
        	nameView.setHint(track.getName());
        }
        else {
        	nameView.setText(track.getName());
        }
        if (trackStopped) {
        	view.findViewById(R.id.txtTrackIsStopped).setVisibility(View.VISIBLE);
        }
        
        SeekBar progSize = (SeekBar)view.findViewById(R.id.progSize);
        // The bar's progress is the width minus 5, so progress 0 means width 5; e.g. width 8 shows
        // progress 3, and dragging to 10 sets width 15.
        progSize.setProgress(track.getWidth() - 5);
        progSize.setOnSeekBarChangeListener(
            new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only user drags change the width, so the setProgress call above does not
					// feed back into the track.
					if (fromUser) {
						setTrackWidth(progress + 5);
					}
				}
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
            }
        );
        sizeView = (TextView)view.findViewById(R.id.txtSize);
        // Fills the width label; reapplying the track's own width leaves the value unchanged.
        setTrackWidth(track.getWidth());
        
        // Color spinner
    	colorSpinner = (Spinner)view.findViewById(R.id.spinnerColor);
    	colorSpinner.setAdapter(new ColorSpinnerAdapter(activity));
    	colorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				updateRangeVisibility(position);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
        colorView = (ImageView)view.findViewById(R.id.imgColor);
        setTrackColor(track.getColor());
    	
        // Color selector
        colorRangeLayout = (FrameLayout)view.findViewById(R.id.rangeColors);
        colorRangeLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showColorPicker();
			}
		});
        // Custom colors per range selector
    	rangeTypeLayout = (FrameLayout)view.findViewById(R.id.rangeType);
    	// Applied after both layouts are looked up, because the selection callback toggles the
    	// visibility of both.
    	colorSpinner.setSelection(track.getColorStyle().getValue());
    	
    	// Track statistics
    	String dformat = activity.getString(R.string.label_distance);
    	((TextView)view.findViewById(R.id.txtDist2d)).setText(String.format(dformat, nf.format(track.getDistance())));
    	((TextView)view.findViewById(R.id.txtPoints)).setText(Integer.toString(track.getPointsCount()));
    	((TextView)view.findViewById(R.id.txtAltMax)).setText(String.format(dformat, nf.format(track.getMaxAltitude())));
    	((TextView)view.findViewById(R.id.txtAltMin)).setText(String.format(dformat, nf.format(track.getMinAltitude())));
    	((TextView)view.findViewById(R.id.txtAltAsc)).setText(String.format(dformat, nf.format(track.getAscent())));
    	((TextView)view.findViewById(R.id.txtAltDiff)).setText(String.format(dformat, nf.format(track.getAscent() + track.getDescent())));
    	((TextView)view.findViewById(R.id.txtAltDesc)).setText(String.format(dformat, nf.format(track.getDescent())));
    	nf.setMinimumFractionDigits(1);
    	nf.setMaximumFractionDigits(1);
    	// Speeds are scaled by 3.6 and shown with one fraction digit in the default locale; e.g.
    	// 2.5 becomes 9.0.
    	String sformat = activity.getString(R.string.label_speed);
    	((TextView)view.findViewById(R.id.txtSpeedMin)).setText(String.format(sformat,
    		nf.format(track.getMinSpeed() * 3.6)
    	));
    	((TextView)view.findViewById(R.id.txtSpeedAvg)).setText(String.format(sformat,
    		nf.format(track.getAverageSpeed() * 3.6)
    	));
    	((TextView)view.findViewById(R.id.txtSpeedMax)).setText(String.format(sformat,
    		nf.format(track.getMaxSpeed() * 3.6)
    	));
    	((TextView)view.findViewById(R.id.txtTimeStart)).setText(new DateTime(track.getTime2()).format(activity));
    	
    	String tformat = activity.getString(R.string.label_duration_time);
    	((TextView)view.findViewById(R.id.txtTimeDur)).setText(formatDuration(track.getDuration(), tformat));
    	
    	// Options
    	ImageView btnSelect = (ImageView)view.findViewById(R.id.imgSelectTrack);
    	if (readOnly) {
    		btnSelect.setVisibility(View.GONE);
    	}
    	else {
	    	btnSelect.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selectTrack();
				}
			});
    	}
    	ImageView btnGraph = (ImageView)view.findViewById(R.id.imgGragh);
    	if (readOnly) {
    		btnGraph.setVisibility(View.GONE);
    	}
    	else {
	    	btnGraph.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openGraph();
				}
			});
    	}
    	shareCheckBox = (CheckBox)view.findViewById(R.id.chkShare);
    	// The share state is read in saveTrack and passed on to onTrackSaved.
    	shareCheckBox.setVisibility(readOnly ? View.VISIBLE : View.GONE);
    	
    	// Show dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(view);
        builder.setCancelable(false);
        // Positive button
        builder.setPositiveButton(R.string.label_ok, null);

		// Cancel button
        if (readOnly == false) {
	        // Only added when editing; it notifies onEditCancelled and dismisses.
	        builder.setNegativeButton(readOnly ? R.string.label_delete : R.string.label_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					cancelEdit();
				}
			});
        }
        // Delete button
		builder.setNeutralButton(R.string.label_delete, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				confirmDelete();
			}
		});
		
		// Make sure the system back button is 'disabled'
		if (readOnly) {
			// Returning true consumes every key event, including back, while read-only; when
			// editing, default key handling remains.
			builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					return true;
				}
			});
		}

		// Set track icon as customTitle
		int type = track.getAdventureType();
		// An adventure type of 0 falls back to the activity type; e.g. type 3 with difficulty 2
		// looks up the drawable activity_3_2_adv_loc, and a missing drawable gives id 0.
		if (type == 0) {
			type = track.getActivityType();
		}
		String iconName = "activity_" + type + "_" + track.getDifficulty() + "_adv_loc";
		int iconId = activity.getResources().getIdentifier(iconName, "drawable", activity.getPackageName());
		View titleView = DialogUtils.createTitleView(inflater, iconId, track.getName());
		builder.setCustomTitle(titleView);
		AlertDialog dlg = builder.create();
		// These override the builder's non-cancelable setting, so cancel and outside taps work
		// only when editing.
		dlg.setCancelable(readOnly == false);
		dlg.setCanceledOnTouchOutside(readOnly == false);
		// Hide the virtual keyboard by default
		dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		// Buttons exist only once the dialog is shown, so the positive and neutral handlers are
		// replaced here; unlike the builder's listeners, these do not dismiss the dialog
		// automatically.
		dlg.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(final DialogInterface dialog) {
				Button b = ((AlertDialog)dialog).getButton(AlertDialog.BUTTON_POSITIVE);
				b.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						saveTrack();
					}
				});

				Button c = ((AlertDialog)dialog).getButton(AlertDialog.BUTTON_NEUTRAL);
				c.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// confirmDelete returns false, so this never dismisses directly; dismissal
						// happens through deleteTrack after the user confirms.
						if (confirmDelete()) {
							dialog.dismiss();
						}
					}
				});
			}
		});
        return dlg;
    }

	@Override
	public void onColorChanged(int color) {
		setTrackColor(color);
	}

	@Override
	public void onColorCancelled() {
	}
	
	// Public interface
	public void setListener(TrackEditListener pListener) {
		listener = pListener;
	}
	
	/**
	 * Shortcut that leaves trackStopped false.
	 */
	public void setTrack(Track track, boolean readOnly) {
		setTrackState(track, readOnly, false);
	}

	/**
	 * Must be called before the dialog is created; trackStopped only reveals the stopped notice.
	 */
	public void setTrackState(Track track, boolean readOnly, boolean trackStopped) {
		this.track = track;
		this.readOnly = readOnly;
		this.trackStopped = trackStopped;
	}
	
	@Override
	public void onAttach (Activity pActivity) {
		super.onAttach(pActivity);
		try {
			// An activity implementing the listener replaces any listener set earlier through
			// setListener.
			if (pActivity instanceof TrackEditListener) {
				listener = (TrackEditListener)pActivity;
			}
		}
		catch (ClassCastException ex) {
		}
	}
	
	/**
	 * Lets a cancel always reach onDismiss's work, even after a failed save left the flag false.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		canDismiss = true;
		super.onCancel(dialog);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
        // While canDismiss is false the rotation lock stays and the base dismiss handling is
        // skipped.
        if (canDismiss) {
        	Shared.applyRotationDefault(activity);
        	super.onDismiss(dialog);
        }
    }
}
