/*
 * A dialog fragment that shows a caller-supplied adapter as a list and passes the position of the
 * tapped row to a listener. The adapter and listener come from setParameters, not from the
 * arguments bundle.
 */
package sollerix.lib.settings.backup;

import sollerix.lib.R;
import sollerix.lib.utils.DialogUtils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.ListAdapter;

/**
 * Lists the backup archives and reports the index of the one picked. Cancel reports nothing.
 */
public class RestoreSelectDialog extends DialogFragment {

  private ListAdapter adapter;
  private RestoreSelectListener listener;

  public interface RestoreSelectListener {
    void onSelected(int index);
  }

  /**
   * Must be called before the dialog is shown.
   */
  public void setParameters(ListAdapter adapter, RestoreSelectListener listener) {
    this.adapter = adapter;
    this.listener = listener;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    LayoutInflater inflater = LayoutInflater.from(super.getActivity());

    AlertDialog.Builder builder = new AlertDialog.Builder(super.getActivity());
    builder.setCustomTitle(
        DialogUtils.createTitleView(inflater, R.drawable.ic_launcher, super.getString(R.string.prefs_herrco_database_restore)));
    // which is the position in the adapter, so it indexes the same list the caller built the
    // adapter from; the dialog is dismissed before the listener runs.
    builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        if (listener != null) {
          listener.onSelected(which);
        }
      }
    });
    // With a null listener the button only closes the dialog.
    builder.setNegativeButton(R.string.label_cancel, null);

    return builder.create();
  }
}
