/*
 * Lists the names of all stored works, and tapping one hands that work to the listener. The
 * positive button opens a second dialog that creates a new work, stores it and hands it over as
 * well. The listener is captured when the dialog is built, so setListener has to come first.
 */
package sollerix.lib.signs;

import sollerix.lib.R;
import sollerix.lib.utils.DialogUtils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Chooses the current project (work) from the stored ones, or creates a new one.
 */
public class ProjectDialog extends DialogFragment {

	/**
	 * Told which work was chosen or created; the receiver makes it the current one.
	 */
	public interface SignSelectionListener {
		void onSignSelected(Work work);
	}

	private SignSelectionListener listener;

	public void setListener(SignSelectionListener listener) {
		this.listener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Activity activity = super.getActivity();
		// Copied into a final local so the anonymous handlers and the static showNewProject use
		// the listener present at build time; a later setListener does not reach an open dialog.
		final SignSelectionListener target = listener;
		final WorkList works = WorkList.loadAll();
		// names follows the order of works, so a tapped position indexes straight back into the
		// list. With no works, the list is empty and only the buttons show.
		String[] names = new String[works.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = works.get(i).getName();
		}
		return new AlertDialog.Builder(activity)
				.setCustomTitle(DialogUtils.createTitleView(LayoutInflater.from(activity), R.drawable.ic_launcher, super.getString(R.string.menu_select_project)))
				.setItems(names, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (target != null) {
							target.onSignSelected(works.get(which));
						}
					}
				})
				.setPositiveButton(R.string.project_new, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// An AlertDialog button closes this dialog, and the new-project dialog
						// then opens on the same activity.
						showNewProject(activity, target);
					}
				})
				.setNegativeButton(R.string.label_cancel, null)
				.create();
	}

	/**
	 * A project is stored only with a name.
	 */
	private static void showNewProject(Activity activity, final SignSelectionListener target) {
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		// 16dp converted to pixels, e.g. density 2.0 gives 32 px on each side.
		int padding = (int) (16 * activity.getResources().getDisplayMetrics().density);
		layout.setPadding(padding, padding, padding, padding);
		final EditText nameView = new EditText(activity);
		nameView.setHint(R.string.label_project_name);
		nameView.setInputType(InputType.TYPE_CLASS_TEXT);
		layout.addView(nameView);
		final EditText commentsView = new EditText(activity);
		commentsView.setHint(R.string.label_sign_comment);
		commentsView.setInputType(InputType.TYPE_CLASS_TEXT);
		layout.addView(commentsView);

		// Shown directly rather than as a DialogFragment, so it is not recreated after a
		// configuration change.
		new AlertDialog.Builder(activity)
				.setCustomTitle(DialogUtils.createTitleView(LayoutInflater.from(activity), R.drawable.ic_launcher, activity.getString(R.string.project_new)))
				.setView(layout)
				.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String name = nameView.getText().toString().trim();
						// A blank name closes the dialog without storing or notifying. The comment
						// may be empty.
						if (name.length() > 0) {
							Work work = new Work(name, commentsView.getText().toString().trim());
							// Stored before the listener is called, so the receiver always gets a
							// persisted work.
							work.persist();
							if (target != null) {
								target.onSignSelected(work);
							}
						}
					}
				})
				.setNegativeButton(R.string.label_cancel, null)
				.show();
	}

}
