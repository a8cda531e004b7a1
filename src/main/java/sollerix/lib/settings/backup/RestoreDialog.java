/*
 * Shows a wait dialog while a background task extracts a chosen zip archive into the app's data
 * directory and recreates the main database, then reports success or the error text through a
 * callback and dismisses itself. setParameters has to run before the dialog is shown, since
 * onCreateDialog immediately starts a RestoreTask with the stored file. Extraction runs off the UI
 * thread, and onPostExecute calls finishWithResult on the UI thread.
 */
package sollerix.lib.settings.backup;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.database.MainDatabase;
import sollerix.lib.files.Storage;
import sollerix.lib.utils.DialogUtils;
import sollerix.lib.utils.DuplicateFilter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;

import java.io.File;

public class RestoreDialog extends DialogFragment {

  private File file;
  private Activity activity;
  private RestoreCallback callback;

  private void finishWithResult(boolean result, String error) {
    if (callback != null) {
      callback.onResult(result, error);
    }
    this.dismiss();
  }

  private class RestoreTask extends AsyncTask<File, Integer, Boolean> {

    private RestoreDialog owner;
    /**
     * Keeps its empty default on success; on failure it takes the exception's message, which may
     * itself be null.
     */
    private String errorMessage = "";

    RestoreTask(RestoreDialog owner) {
      this.owner = owner;
    }

    /**
     * Extracts the given zip archive
     */
    protected Boolean restoreArchive(File... file) {
      boolean res;

      // One try covers both steps, so a failure while unzipping or while creating the database
      // yields false with that exception's message; the database step runs only after extraction
      // finishes.
      try {
        DuplicateFilter zipFilter = new DuplicateFilter();
        zipFilter.unzip(file[0].getAbsolutePath(), Storage.getDataDirectory());
        // a backup of an older version is brought up to this version's tables
        MainDatabase.create();
        res = true;
      } catch (Exception ex) {
        errorMessage = ex.getMessage();
        res = false;
      }

      return res;
    }

    /**
     * Notifies the caller about restoring result
     */
    protected void notifyResult(Boolean result) {
      owner.finishWithResult(result, errorMessage);
    }

    /**
     * Restores database in the background
     */
    @Override
    protected Boolean doInBackground(File... params) {
      return restoreArchive(params);
    }

    @Override
    protected void onPostExecute(Boolean result) {
      notifyResult(result);
    }
  }

  /**
   * Public interface for result call back
   */
  public interface RestoreCallback {
    void onResult(boolean success, String message);
  }

  public void setParameters(File file, RestoreCallback callback) {
    this.file = file;
    this.callback = callback;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    activity = super.getActivity();
    Shared.lockOrientation(activity);

    // Builds dialog
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);

    // View
    LayoutInflater inflater = LayoutInflater.from(activity);
    builder.setView(inflater.inflate(R.layout.dialog_wait, null));
    builder.setCancelable(false);

    // Top bar
    builder.setCustomTitle(
        DialogUtils
            .createTitleView(inflater, R.drawable.ic_launcher, super.getString(R.string.prefs_herrco_database_restore)));

    // Shows dialog
    AlertDialog dialog = builder.create();
    dialog.setCancelable(false);
    dialog.setCanceledOnTouchOutside(false);

    // Restores file
    RestoreTask task = new RestoreTask(this);
    // Runs with the file from setParameters; the result arrives later through finishWithResult,
    // which then dismisses the dialog.
    task.execute(file);

    // Returns the new dialog
    return dialog;
  }
}
