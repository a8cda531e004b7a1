/*
 * Shows a message above a horizontal progress bar that callers update through setMessage and
 * setProgress while the dialog shows. The values live in fields, and update copies them into the
 * views only while the views exist. Calls made before creation or after the view is destroyed are
 * therefore kept and applied on the next onCreateDialog.
 */
package sollerix.lib.activities;

import sollerix.lib.utils.DialogUtils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Progress of a long task (the tracker saving or loading a track). The message and the maximum
 * may change while it shows; a maximum of 0 shows an endless bar.
 */
public class ProgressDialogFragment extends DialogFragment {

	private String title = "";
	private String message = "";
	private int max;
	private int progress;
	private TextView messageView;
	private ProgressBar progressBar;

	public ProgressDialogFragment() {
		// Back-presses and outside taps cannot close it, so the owner must dismiss it.
		setCancelable(false);
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setMessage(String message, int max) {
		this.message = message;
		// A new message starts a new phase, so progress goes back to 0.
		this.max = max;
		this.progress = 0;
		update();
	}

	public void setProgress(int progress) {
		this.progress = progress;
		update();
	}

	private void update() {
		if (messageView != null) {
			messageView.setText(message);
			// A max of 0 or less gives an indeterminate bar, and setMax gets at least 1, so max 0
			// becomes a bar maximum of 1.
			progressBar.setIndeterminate(max <= 0);
			progressBar.setMax(Math.max(max, 1));
			progressBar.setProgress(progress);
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		int padding = (int) (16 * getResources().getDisplayMetrics().density);
		LinearLayout layout = new LinearLayout(getActivity());
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(padding, padding, padding, padding);
		messageView = new TextView(getActivity());
		layout.addView(messageView);
		progressBar = new ProgressBar(getActivity(), null, android.R.attr.progressBarStyleHorizontal);
		layout.addView(progressBar);
		update();
		return new AlertDialog.Builder(getActivity())
				.setCustomTitle(DialogUtils.createTitleView(getActivity().getLayoutInflater(), title))
				.setView(layout)
				.create();
	}

	@Override
	public void onDestroyView() {
		// Dropping the views turns update into a no-op until the next onCreateDialog builds new
		// ones.
		messageView = null;
		progressBar = null;
		super.onDestroyView();
	}
}
