/*
 * Runs a modal progress dialog that compacts up to three databases on a background task and closes
 * itself when the work is done. onCreateDialog builds the view, locks the screen orientation and
 * starts OptimizeDatabaseTask. The task vacuums each database in turn and reports step numbers,
 * which onProgressUpdate passes to showStep on the UI thread. onPostExecute then dismisses the
 * fragment, and onDismiss restores the default rotation.
 */
package sollerix.lib.settings;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.database.DatabaseManager;
import sollerix.lib.database.MainDatabase;
import sollerix.lib.database.TempDatabase;
import sollerix.lib.db.base.DatabaseHelper;
import sollerix.lib.utils.DialogUtils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

public class OptimizeDatabaseDialog extends DialogFragment {
	private Activity activity;
	private ProgressBar progressBar;
	private TextView infoText;
	/**
	 * Number of vacuum steps. The task's final progress value and the bar's maximum both use it,
	 * so adding a database means raising it.
	 */
	private final int stepCount = 3;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		activity = super.getActivity();
		// The lock is undone only in onDismiss, so the two calls must stay paired.
		Shared.lockOrientation(activity);
		LayoutInflater inflater = LayoutInflater.from(activity);
		View layout = inflater.inflate(R.layout.dialog_optimize_database, null);
		
		progressBar = (ProgressBar)layout.findViewById(R.id.progress);
		infoText = (TextView)layout.findViewById(R.id.txtInfo);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setView(layout);
		builder.setCancelable(false);
		builder.setCustomTitle(DialogUtils.createTitleView(
				inflater, R.drawable.ic_launcher,
				activity.getString(R.string.prefs_database_optimize)));
		AlertDialog dialog = builder.create();
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		// Returning true for the back key consumes it. Together with the non-cancelable flags,
		// this means the dialog closes only when the task finishes.
		dialog.setOnKeyListener(new Dialog.OnKeyListener() {
		    @Override
		    public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
		        if (keyCode != KeyEvent.KEYCODE_BACK) {
		        	return false;
		        }
		        return true;
		    }
		});

		// The task is started on every onCreateDialog call, so recreating the dialog starts
		// another run.
		new OptimizeDatabaseTask(this).execute();

		return dialog;
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		Shared.applyRotationDefault(activity);
		super.onDismiss(dialog);
	}
	
	/**
	 * Lets the inner task dismiss the fragment from onPostExecute.
	 */
	private void dismissDialog() {
		super.dismiss();
	}
	
	private class OptimizeDatabaseTask extends AsyncTask<Void, Integer, Void> {
		private OptimizeDatabaseDialog dialog;
		
		public OptimizeDatabaseTask(OptimizeDatabaseDialog dialog) {
			this.dialog = dialog;
		}
		
		@Override
		protected Void doInBackground(Void... args) {
			
			// Each publish marks the step about to start. A database that is null is skipped, but
			// its step is still reported.
			publishProgress(0);
			
			MainDatabase mainDb = DatabaseManager.getMainDb();
			if (mainDb != null) {
				mainDb.vacuum();
			}
			
			publishProgress(1);
			
			DatabaseHelper extraDb = DatabaseManager.getExtraDb();
			if (extraDb != null) {
				extraDb.vacuum();
			}
			
			publishProgress(2);
			
			TempDatabase userDb = DatabaseManager.getUserDb();
			if (userDb != null) {
				userDb.vacuum();
			}
			
			publishProgress(stepCount);
			
			return null;
	    }

		@Override
	    protected void onPostExecute(Void args) {
			dialog.dismissDialog();
		}
		
	    @Override
	    protected void onProgressUpdate(Integer... progress) {
	    	dialog.showStep(progress[0]);
	    }
	}
	
	/**
	 * Runs on the UI thread. With stepCount 3, step 0 shows the bar at 0 of 3 and text built from
	 * "1" and "3". The final call with step 3 fills the bar and clears the text.
	 */
	private void showStep(int step) {
		progressBar.setIndeterminate(false);
		progressBar.setMax(stepCount);
		progressBar.setProgress(step);
		if (step >= stepCount) {
			infoText.setText("");
		} else {
			infoText.setText(
					super.getString(R.string.prefs_database_optimize_step,
							Integer.toString(step + 1),
							Integer.toString(stepCount)));	
		}
	}
}
