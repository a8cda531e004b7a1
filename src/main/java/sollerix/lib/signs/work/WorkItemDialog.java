/*
 * A dialog version of the work item editor for child items. setCallback has to supply the item and
 * listener before showing, because onCreateDialog reads the item for its title and builds a
 * WorkItemEditor over the same activity_workitem layout. OK saves through the editor, and the
 * dialog closes only when the editor reports onSaved, which first passes the item to the listener.
 * Cancel closes at once when nothing changed and asks first otherwise. Orientation is locked while
 * the dialog is open and restored in onDismiss.
 */
package sollerix.lib.signs.work;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.maps.layers.SvgBitmap;
import sollerix.lib.tracking.TrackPoint;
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
import android.view.WindowManager;
import android.widget.ImageView;

public class WorkItemDialog extends DialogFragment implements WorkItemEditor.EditorListener
{
	private WorkItem workItem;
	private WorkItemEditor editor;
	private View dialogView;
	private Activity activity;

	private OnItemSavedListener listener;

	private void saveItem()
	{
		editor.save();
	}

	/**
	 * Yes closes without saving, and No keeps the dialog open.
	 */
	private void confirmCancel()
	{
		if (editor.isModified())
		{
			View view = DialogUtils.createTitleView(activity.getLayoutInflater(), R.drawable.ic_launcher, super.getString(R.string.app_name));

			new AlertDialog.Builder(activity)
					.setMessage("\n" + super.getString(R.string.msg_exit_save) + "\n")
					.setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dismiss();
						}
					})
					.setNegativeButton(R.string.label_no, null)
					.setCustomTitle(view)
					.show();
		}
		else
			super.dismiss();
	}

	public void setCallback(OnItemSavedListener listener, WorkItem workItem)
	{
		this.listener = listener;
		this.workItem = workItem;
	}

	/**
	 * Choosing nested items, photo clicks and the add button do nothing in this dialog.
	 */
	@Override
	public void onItemChosen(WorkItem item) {

	}

	@Override
	public void onPhotoClick(ImageView imgPhoto)
	{

	}

	/**
	 * Runs when the editor reports a save; the listener is called before the dialog dismisses.
	 */
	@Override
	public void onSaved(WorkItem item)
	{
		if (listener != null)
			listener.onItemSaved(item);

		super.dismiss();
	}

	@Override
	public Context getHostContext() {
		return activity;
	}

	@Override
	public View getRootView() {
		return dialogView;
	}

	@Override
	public WorkItem getItem() {
		return workItem;
	}

	/**
	 * The editor's GPS point is the item's own stored position with its altitude, and there is no
	 * cross point.
	 */
	@Override
	public TrackPoint getGpsPoint()
	{
		TrackPoint point = new TrackPoint(workItem.getLatitude(), workItem.getLongitude());

		point.setAltitude(workItem.getAltitude());

		return point;
	}

	@Override
	public TrackPoint getCrossPoint() {
		return null;
	}

	@Override
	public void onAddClicked() {

	}

	@Override
	public boolean isPhotoEnabled() {
		return false;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// activity is set only here, so getHostContext returns null before the dialog is created.
		activity = super.getActivity();

		Shared.lockOrientation(activity);

		LayoutInflater inflater = LayoutInflater.from(activity);

		dialogView = inflater.inflate(R.layout.activity_workitem, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		builder.setView(dialogView);
		// Back presses and outside touches cannot close the dialog, which leaves OK and Cancel as
		// the only exits.
		builder.setCancelable(false);
		// A null handler only creates the button; its click handling is attached in onShow.
		builder.setPositiveButton(R.string.label_ok, null);
		builder.setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				confirmCancel();
			}
		});

		builder.setCustomTitle(
				DialogUtils.createTitleView(
						inflater,
						SvgBitmap.loadSvgBitmapForView(workItem.getIconPath(), SvgBitmap.ViewType.Small),
						super.getString(workItem.getTypeCode())));

		AlertDialog dialog = builder.create();

		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);

		// Replace the default button handlers so the dialog only closes on our terms
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {
				(((AlertDialog)dialogInterface).getButton(AlertDialog.BUTTON_POSITIVE)).
						setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								saveItem();
							}
						});
				(((AlertDialog)dialogInterface).getButton(AlertDialog.BUTTON_NEGATIVE)).
						setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								confirmCancel();
							}
						});
			}
		});

		editor = new WorkItemEditor(this);

		// Existing items open with the keyboard hidden, and new ones with id 0 or less open with
		// it shown.
		if (workItem.getId() > 0)
			dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		else
			dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

		return dialog;
	}

	@Override
	public void onDismiss(DialogInterface dialog)
	{
		// Undoes the orientation lock taken in onCreateDialog.
		Shared.applyRotationDefault(activity);

		super.onDismiss(dialog);
	}

	public interface OnItemSavedListener
	{
		void onItemSaved(WorkItem item);
	}
}
