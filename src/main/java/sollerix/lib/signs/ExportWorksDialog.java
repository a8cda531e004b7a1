/*
 * Collects a file name and an export format, then runs the export on a background task while the
 * dialog stays open. onCreateDialog builds the views and keeps them in fields. onStart replaces
 * the OK handler, so pressing OK disables both buttons and calls startExport instead of closing
 * the dialog. startExport builds the target file in the TML folder and starts ExportTask, which
 * loads the selected works with their children, hands them to TmlExporter and feeds status and
 * progress back through publishProgress. When the task ends, onExportFinished tells the listener
 * and dismisses the dialog. setListener has to come before the dialog is created, because
 * onCreateDialog reads the offered name.
 */
package sollerix.lib.signs;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.database.DatabaseManager;
import sollerix.lib.exchange.tml.TmlExporter;
import sollerix.lib.files.Storage;
import sollerix.lib.utils.DialogUtils;
import sollerix.lib.utils.FileUtils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Exports the selected works with their tracks, points, signs and work items to a DATABOOK file
 * (DBK, or DBZ with the photos, or DBX encrypted) in the TML folder.
 */
public class ExportWorksDialog extends DialogFragment {

	public interface ExportWorksListener {
		void onCancel();

		/**
		 * file is the path of the export file, also when it failed.
		 */
		void onExportFinished(boolean result, String file);
	}

	/**
	 * The order of this array is the order of the spinner entries, and the selected spinner
	 * position indexes into it.
	 */
	private static final Shared.ExchangeFile[] FORMATS = {
			Shared.ExchangeFile.DBK, Shared.ExchangeFile.DBZ, Shared.ExchangeFile.DBX};

	/**
	 * May stay null; every use checks it first.
	 */
	private ExportWorksListener listener;
	private String fileName;
	private EditText nameInput;
	private Spinner formatSpinner;
	private LinearLayout controlsFrame;
	private LinearLayout waitFrame;
	private ProgressBar progressBar;
	private TextView statusLabel;

	/**
	 * fileName is offered as the file name; null offers a timestamp.
	 */
	public void setListener(ExportWorksListener listener, String fileName) {
		this.listener = listener;
		this.fileName = fileName;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Activity activity = super.getActivity();
		LayoutInflater inflater = LayoutInflater.from(activity);
		View frame = inflater.inflate(R.layout.dialog_signs_export, null);
		nameInput = (EditText) frame.findViewById(R.id.txtName);
		controlsFrame = (LinearLayout) frame.findViewById(R.id.frameControls);
		waitFrame = (LinearLayout) frame.findViewById(R.id.frameWait);
		progressBar = (ProgressBar) frame.findViewById(R.id.progressBar);
		statusLabel = (TextView) frame.findViewById(R.id.lblStatus);

		// The hint is the current time to the minute, and startExport falls back to it for a blank
		// name. Locale.ENGLISH keeps the digits ASCII whatever the device language is.
		nameInput.setHint(new SimpleDateFormat("yyyy_MM_dd_HH_mm", Locale.ENGLISH).format(System.currentTimeMillis()));
		if (fileName != null) {
			nameInput.setText(fileName);
		}
		// Labels are built in FORMATS order, so spinner position i stands for FORMATS[i].
		String[] formats = new String[FORMATS.length];
		for (int i = 0; i < FORMATS.length; i++) {
			formats[i] = super.getString(FORMATS[i].getLabelResId());
		}
		// The spinner is added to controlsFrame, so it is hidden together with the other controls
		// once the export starts.
		formatSpinner = new Spinner(activity);
		formatSpinner.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_dropdown_item, formats));
		controlsFrame.addView(formatSpinner);

		AlertDialog dialog = new AlertDialog.Builder(activity)
				.setCustomTitle(DialogUtils.createTitleView(inflater, R.drawable.ic_launcher, super.getString(R.string.action_data_exporting)))
				.setView(frame)
				// Replaced in onStart, so the dialog stays open while exporting.
				.setPositiveButton(R.string.label_ok, null)
				.setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dlg, int which) {
						if (listener != null) {
							listener.onCancel();
						}
					}
				})
				.create();
		// With neither an outside touch nor Back closing the dialog, only Cancel or the end of the
		// export can remove it.
		dialog.setCanceledOnTouchOutside(false);
		super.setCancelable(false);
		return dialog;
	}

	@Override
	public void onStart() {
		super.onStart();
		// getDialog can be null when the fragment shows no dialog. The buttons exist only after
		// the dialog is shown, which DialogFragment does in super.onStart.
		AlertDialog dialog = (AlertDialog) super.getDialog();
		if (dialog != null) {
			final Button positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
			final Button negative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
			positive.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Disabling both buttons stops a second export or a cancel while the task
					// runs. They are never enabled again, because the dialog is dismissed at the
					// end.
					positive.setEnabled(false);
					negative.setEnabled(false);
					startExport();
				}
			});
		}
	}

	private void startExport() {
		// A blank or whitespace-only name becomes the timestamp hint.
		String name = nameInput.getText().toString().trim();
		if (name.length() == 0) {
			name = nameInput.getHint().toString();
		}
		// getSelectedItemPosition is -1 when nothing is selected; Math.max turns that into 0, the
		// first format.
		Shared.ExchangeFile format = FORMATS[Math.max(0, formatSpinner.getSelectedItemPosition())];
		File dir = new File(Storage.getDataDirectory(), "TML");
		// mkdirs creates the folder when it is missing and returns false when it already exists,
		// so its result is not checked.
		dir.mkdirs();
		File file = new File(dir, format.toSafeFileName(name));

		// The wait panel replaces the controls, and the bar stays indeterminate until the exporter
		// reports a total.
		controlsFrame.setVisibility(View.GONE);
		waitFrame.setVisibility(View.VISIBLE);
		progressBar.setIndeterminate(true);
		new ExportTask(format, file).execute();
	}

	/**
	 * Called on the UI thread from onPostExecute. The file is scanned only on success, but the
	 * listener gets the path either way. dismissAllowingStateLoss is used because the task can end
	 * after the activity has saved its state, where a plain dismiss would throw.
	 */
	private void onExportFinished(boolean result, File file) {
		if (result) {
			FileUtils.scanFile(file);
		}
		if (listener != null) {
			listener.onExportFinished(result, file.getAbsolutePath());
		}
		super.dismissAllowingStateLoss();
	}

	/**
	 * The task is also the exporter's listener. Its callbacks run on the background thread, so
	 * they only store the status and publish progress, and onProgressUpdate applies both on the UI
	 * thread.
	 */
	private class ExportTask extends AsyncTask<Void, Integer, Boolean> implements TmlExporter.ExportListener {

		private Shared.ExchangeFile format;
		private File file;
		/**
		 * volatile because onStatus and onFailure write it on the background thread while
		 * onProgressUpdate reads it on the UI thread.
		 */
		private volatile int statusRes = R.string.label_loading;

		ExportTask(Shared.ExchangeFile format, File file) {
			this.format = format;
			this.file = file;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// (0, 0) shows the loading label with an indeterminate bar before any work starts.
			publishProgress(0, 0);
			WorkList works = WorkList.loadSelected();
			SQLiteDatabase mainDb = DatabaseManager.getMainWritable();
			SQLiteDatabase extraDb = DatabaseManager.getExtraWritable();
			// Both databases are open while the children load, and they are closed before the
			// export begins.
			for (Work work : works) {
				work.loadChildren(mainDb, extraDb);
			}
			mainDb.close();
			extraDb.close();

			TmlExporter exporter = new TmlExporter(format);
			exporter.setListener(this);
			return exporter.exportDatabook(file, works);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			statusLabel.setText(statusRes);
			// values[0] is the total, and 0 means no total is known yet. For example,
			// onProgress(200, 50) sets max 200 and progress 50, a quarter of the bar.
			if (values[0] == 0) {
				progressBar.setIndeterminate(true);
			} else {
				progressBar.setIndeterminate(false);
				progressBar.setMax(values[0]);
				progressBar.setProgress(values[1]);
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			onExportFinished(result, file);
		}

		@Override
		public void onStatus(int resourceId) {
			statusRes = resourceId;
			publishProgress(0, 0);
		}

		@Override
		public void onProgress(int total, int count) {
			publishProgress(total, count);
		}

		/**
		 * Only the label and the bar change here. The boolean returned by exportDatabook still
		 * decides what onExportFinished reports.
		 */
		@Override
		public void onFailure() {
			statusRes = R.string.label_exporting_ready;
			publishProgress(0, 0);
		}
	}

}
