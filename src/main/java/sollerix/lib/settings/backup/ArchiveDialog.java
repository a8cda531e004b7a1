/*
 * Shows a wait dialog while a background task zips the app's databases into a chosen file, then
 * reports the outcome through a callback and dismisses itself. setParameters must run before the
 * dialog is shown, because onCreateDialog hands the stored file straight to a new ArchiveTask. The
 * task zips off the UI thread; its onPostExecute runs on the UI thread and calls finishWithResult
 * with the success flag and any error text.
 */
package sollerix.lib.settings.backup;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.database.DatabaseManager;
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

public class ArchiveDialog extends DialogFragment {

  private File file;
  private ArchiveCallback callback;

  private Activity activity;

  /**
   * Reached from onPostExecute on the UI thread; the callback is optional, and the dialog is
   * dismissed whether or not one was set.
   */
  private void finishWithResult(boolean result, String error) {
    if (callback != null) {
      callback.onResult(result, error);
    }
    this.dismiss();
  }

  private class ArchiveTask extends AsyncTask<File, Integer, Boolean> {

    private ArchiveDialog dialog;
    /**
     * Keeps its empty default on success, so callers get an empty message rather than null when
     * archiving works.
     */
    private String errorMessage = "";

    ArchiveTask(ArchiveDialog dialog) {
      this.dialog = dialog;
    }

    /**
     * Creates zip archive
     */
    protected Boolean createArchive(File... file) {
      // Do archiving here
      File zipFile = file[0];

      // Deletes old file if exists
      if (zipFile.exists()) {
        // The old archive is removed first so the zip is written into a fresh file rather than
        // over existing contents.
        zipFile.delete();
      }

      // Creates archive file
      DuplicateFilter zipFilter = new DuplicateFilter();
      boolean res = zipFilter.zip(DatabaseManager.getDatabaseNames(), zipFile.getAbsolutePath());
      if (!res) {
        // Only a failed zip copies the filter's last error into errorMessage.
        errorMessage = zipFilter.getLastError();
      }
      return res;
    }

    /**
     * Notifies caller about archiving result
     */
    protected void notifyResult(Boolean result) {
      dialog.finishWithResult(result, errorMessage);
    }

    /**
     * Archives database in the background
     */
    @Override
    protected Boolean doInBackground(File... params) {
      return createArchive(params);
    }

    @Override
    protected void onPostExecute(Boolean result) {
      notifyResult(result);
    }
  }

  /**
   * Public interface for result call back
   */
  public interface ArchiveCallback {
    void onResult(boolean success, String message);
  }

  public void setParameters(File file, ArchiveCallback callback) {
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
        DialogUtils.createTitleView(inflater, R.drawable.ic_launcher, super.getString(R.string.prefs_herrco_database_archive)));

    // Shows dialog
    AlertDialog dialog = builder.create();
    dialog.setCancelable(false);
    dialog.setCanceledOnTouchOutside(false);

    // Does archiving
    ArchiveTask task = new ArchiveTask(this);
    // The task starts as soon as the dialog is built, using whatever file setParameters stored.
    task.execute(file);

    // Returns the new dialog
    return dialog;
  }
}
