/*
 * Asks the user for a backup archive name, turns it into a .zip file in the backup directory and
 * passes that file to a callback before closing. onCreateDialog builds the input with a timestamp
 * hint. onStart replaces the OK button's handler so a click runs saveArchiveName instead of the
 * default dismiss. saveArchiveName hides the keyboard, falls back to the hint when the input is
 * blank, strips everything from the first dot, clears the target path, delivers the file and
 * dismisses. The callback set through setCallback is optional.
 */
package sollerix.lib.settings.backup;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.files.Storage;
import sollerix.lib.utils.DateTime;
import sollerix.lib.utils.DialogUtils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class FileNameDialog extends DialogFragment {

  /**
   * Holds the base name without its extension, as set by saveArchiveName.
   */
  private String archiveName;
  private Activity activity;
  private FileNameCallback callback;
  private EditText nameInput;

  /**
   * Handles the backup archive name entered by the user
   */
  private void saveArchiveName() {
    // Hides virtual keyboard
    View currentFocus = getDialog().getCurrentFocus();
    if (currentFocus != null) {
      InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

      // Hide virtual keyboard
      if (imm.isActive(currentFocus)) {
        imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
      }
    }

    // Gets name
    String name = nameInput.getText().toString().trim();

    // Gets default name if needed
    if (name.length() == 0) {
      // A blank entry falls back to the hint, which is the timestamp name with its .zip suffix;
      // the extension step below strips that suffix again.
      name = nameInput.getHint().toString();
    }

    // Trims extension
    if (name.length() != 0) {
      // Cuts at the first dot, not the last: "my.backup.zip" becomes "my". A dot at position 0 is
      // kept, so ".zip" becomes ".zip.zip" once the suffix is added.
      int pos = name.indexOf(".");
      if (pos > 0) {
        name = name.substring(0, pos);
      }

      // Name
      archiveName = name;

      // File
      name += ".zip";
      File file = new File(Storage.getBackupDirectory(), name);

      // Creates path
      if (!file.exists()) {
        // mkdirs creates every missing parent and also a directory at the file's own path; the
        // delete below removes that just-created entry, leaving the parents in place for the
        // archive.
        file.mkdirs();
        file.mkdir();
      }

      // Removes old file
      if (file.exists()) {
        file.delete();
      }

      // Delivers file
      deliverFile(file);

      // Closes dialog
      this.dismiss();
    }
  }

  /**
   * Notifies caller about the archive file
   */
  private void deliverFile(File file) {
    if (callback != null) {
      callback.onFileChosen(file);
    }
  }

  /**
   * Public interface for archive file call back
   */
  public interface FileNameCallback {
    void onFileChosen(File file);
  }

  public void setCallback(FileNameCallback callback) {
    this.callback = callback;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    activity = super.getActivity();
    Shared.lockOrientation(activity);
    LayoutInflater inflater = LayoutInflater.from(activity);

    // View
    View view = inflater.inflate(R.layout.dialog_name, null);

    // Input box
    nameInput = (EditText) view.findViewById(R.id.txtName);

    // Default name like '2014_01_01_23_59.zip'
    DateTime now = new DateTime();
    // Locale.ENGLISH keeps the default name's digits independent of the device locale.
    String defName = new SimpleDateFormat("yyyy_MM_dd_HH_mm", Locale.ENGLISH).format(now.getMillis());
    nameInput.setHint(defName + ".zip");

    // Builds dialog
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    builder.setView(view);

    // Buttons
    builder.setPositiveButton(R.string.label_ok, null);
    builder.setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
      @Override public void onClick(DialogInterface dialog, int which) {
        FileNameDialog.this.dismiss();
      }
    });
    builder.setCancelable(false);

    // Top bar
    builder.setCustomTitle(
        DialogUtils.createTitleView(inflater, R.drawable.ic_launcher, super.getString(R.string.prefs_herrco_database_archive)));

    // Shows dialog
    AlertDialog dialog = builder.create();
    dialog.setCancelable(false);
    dialog.setCanceledOnTouchOutside(false);
    return dialog;
  }

  @Override
  public void onStart() {
    super.onStart();

    // Overrides positive button action
    AlertDialog d = (AlertDialog) this.getDialog();
    if (d != null) {
      // getButton returns the buttons only after the dialog has been shown by super.onStart, so
      // the override is done here rather than in onCreateDialog.
      final Button positiveButton = d.getButton(AlertDialog.BUTTON_POSITIVE);
      final Button negativeButton = d.getButton(AlertDialog.BUTTON_NEGATIVE);
      // Replacing the click listener bypasses AlertDialog's automatic dismiss on OK, so the dialog
      // closes only through saveArchiveName's own dismiss call.
      positiveButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // Disable buttons so they cannot be pressed twice
          positiveButton.setEnabled(false);
          negativeButton.setEnabled(false);

          // Saves archive name
          saveArchiveName();
        }
      });
    }
  }
}
