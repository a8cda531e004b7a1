/*
 * Builds an AlertDialog on the UI thread of a host activity and reports the pressed button to one
 * DialogListener. The setters only store values and show reads them, so set everything before
 * show; each show builds a new dialog from the current values. The positive button always appears,
 * a negative one only for a non-zero id, and back or the timeout both reach onNeutral through the
 * cancel listener.
 */
package sollerix.lib.utils;

import sollerix.lib.AppBase;
import sollerix.lib.R;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

/**
 * A message with one or two buttons that can be asked for from anywhere, services included. It
 * shows on the given activity, or else on the activity in front (AppBase.getCurrentActivity);
 * with neither there is nothing to show it on (see canShow). Back counts as neutral.
 */
public class ConfirmDialog {

    public interface DialogListener {
        void onPositive();

        void onNegative();

        void onNeutral();
    }

    private final Activity activity;
    private String message = "";
    private int titleResId;
    private int positiveResId = R.string.label_ok;
    /**
     * 0 leaves the negative button out, which is how setSingleButton gives a one-button dialog.
     */
    private int negativeResId;
    private int timeout;
    private DialogListener listener;
    private AlertDialog dialog;

    public ConfirmDialog() {
        this(null);
    }

    public ConfirmDialog(Activity activity) {
        this.activity = activity;
    }

    /**
     * The given activity wins over the front one; a finishing host counts as none, so show and
     * canShow both give up rather than attach a window to an activity on its way out.
     */
    private Activity getHost() {
        Activity host = activity != null ? activity : AppBase.getCurrentActivity();
        return host == null || host.isFinishing() ? null : host;
    }

    public boolean canShow() {
        return getHost() != null;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setMessage(int resId) {
        this.message = AppBase.getAppContext().getString(resId);
    }

    public void setTitle(int resId) {
        this.titleResId = resId;
    }

    public void setButtons(int positiveResId, int negativeResId) {
        this.positiveResId = positiveResId;
        this.negativeResId = negativeResId;
    }

    public void setSingleButton(int resId) {
        setButtons(resId, 0);
    }

    /**
     * Closes the dialog by itself after the given seconds, as neutral.
     */
    public void setTimeout(int seconds) {
        this.timeout = seconds;
    }

    public void setListener(DialogListener listener) {
        this.listener = listener;
    }

    public void show() {
        final Activity host = getHost();
        if (host == null) {
            return;
        }
        // The dialog may be asked for from a service or worker thread, so building and showing
        // move to the host's UI thread; show returns before the dialog is visible.
        host.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                create(host).show();
                if (timeout > 0) {
                    // The timer holds this dialog, not the field, so a later show that replaces
                    // the field is not closed by an earlier timer. Example: timeout 10 gives a
                    // delay of 10000 ms, and the long multiplication keeps large second counts
                    // from overflowing int.
                    final AlertDialog shown = dialog;
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Cancel rather than dismiss, so the timeout reaches onNeutral as back
                            // does; a dialog already closed by a button is left alone.
                            if (shown.isShowing()) {
                                shown.cancel();
                            }
                        }
                    }, timeout * 1000L);
                }
            }
        });
    }

    /**
     * Closes without calling any listener method, since only cancel and the buttons report; before
     * the posted show has run, only a dialog from an earlier show can be closed.
     */
    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    private AlertDialog create(Activity host) {
        AlertDialog.Builder builder = new AlertDialog.Builder(host).setMessage(message);
        if (titleResId != 0) {
            builder.setCustomTitle(DialogUtils.createTitleView(host.getLayoutInflater(), R.drawable.ic_launcher, host.getString(titleResId)));
        }
        builder.setPositiveButton(positiveResId, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                if (listener != null) {
                    listener.onPositive();
                }
            }
        });
        if (negativeResId != 0) {
            builder.setNegativeButton(negativeResId, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    if (listener != null) {
                        listener.onNegative();
                    }
                }
            });
        }
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                if (listener != null) {
                    listener.onNeutral();
                }
            }
        });
        dialog = builder.create();
        return dialog;
    }
}
