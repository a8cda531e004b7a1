/*
 * Edits one work item in an activity. onCreate reads the intent and either loads the item by its
 * "id" extra or creates one from the "type" extra at the passed GPS position, then builds a
 * WorkItemEditor that calls back through the EditorListener methods for the item, the points, the
 * root view and save events. Child items come from a point picker and a WorkItemDialog and land in
 * the editor's child list. Deleting removes the row and returns its id as the result, and leaving
 * first removes workitems rows whose parent_id is -1.
 */
package sollerix.lib.signs.work;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.database.DatabaseManager;
import sollerix.lib.signs.ActivityWorkPhoto;
import sollerix.lib.signs.PointPickerDialog;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.utils.DialogUtils;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

public class ActivityWorkItem extends ActivityWorkPhoto implements WorkItemEditor.EditorListener
{
	private static int MAX_POINT_COUNT = 1000000;
	
	private WorkItem workItem;
	private TrackPoint startPoint, crossPoint;
	private WorkItemEditor editor;
	private Menu optionsMenu;
	private boolean isNewItem;
	private boolean openedFromMap;

	/**
	 * Takes an item saved in a WorkItemDialog, ties it to this item and adds it to the editor's
	 * children unless a child with the same id is already there. For example, an edited child with
	 * id 12 is not added twice, but refresh still runs so its new values show. Only a real
	 * addition marks the editor modified.
	 */
	private void addWorkItem(WorkItem item)
	{
		super.vibrate(250);

		item.setParentId(workItem.getId());

		WorkItemList items = editor.getChildren();

		boolean found = false;

		for (WorkItem refItem : items)
			if (refItem.getId() == item.getId())
			{
				found = true;
				break;
			}

		if (!found)
		{
			items.add(item);
			editor.markModified();
		}

		editor.refresh();
	}

	private void addWorkItemOfType(int type)
	{
		WorkItem item = WorkItem.create(type, null);

		item.setParentId(workItem.getId());
		// New children start with a parent size of 1, the lowest count the list adapter's minus
		// button keeps.
		item.setParentSize(1);

		WorkItemDialog dialog = new WorkItemDialog();

		dialog.setCallback(new WorkItemDialog.OnItemSavedListener() {
			@Override
			public void onItemSaved(WorkItem savedItem) {
				addWorkItem(savedItem);
			}
		}, item);

		dialog.show(super.getFragmentManager(), "DialogWorkItem");
	}

	/**
	 * The menu may not exist yet when onCreate runs, so both onCreate and onCreateOptionsMenu call
	 * this, and whichever runs second applies it. Delete stays hidden for items created in this
	 * session.
	 */
	private void updateDeleteVisibility()
	{
		if (optionsMenu != null)
			optionsMenu.findItem(R.id.actions_work_delete).setVisible(!isNewItem);
	}

	private boolean confirmDelete()
	{
		View view = DialogUtils.createTitleView(super.getLayoutInflater(), R.drawable.ic_launcher, getString(R.string.app_name));

		new AlertDialog.Builder(this)
				.setMessage("\n" + getString(R.string.delete_selected) + "\n")
				.setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						deleteItem();
					}
				})
				.setNegativeButton(R.string.label_no, null)
				.setCustomTitle(view)
				.show();

		// Returns at once so the menu event counts as handled; the row is deleted only if the user
		// answers Yes.
		return true;
	}

	private void deleteItem()
	{
		SQLiteDatabase database = DatabaseManager.getExtraWritable();

		if (database != null)
		{
			// The result carries the removed id as "deleted_id". If no writable database is
			// returned, nothing is deleted and the activity stays open.
			database.execSQL("delete from workitems where _id = " + workItem.getId());
			database.close();

			Intent intent = new Intent();

			intent.putExtra("deleted_id", workItem.getId());

			super.finishWithResultIntent(Activity.RESULT_OK, intent);
		}
	}

	private boolean confirmExit()
	{
		// With unsaved changes, Yes discards and closes and No keeps the screen open; without
		// changes it discards directly. It always returns true, so back and home count as handled.
		if (editor.isModified())
		{
			View view = DialogUtils.createTitleView(super.getLayoutInflater(), R.drawable.ic_launcher, super.getString(R.string.app_name));

			new AlertDialog.Builder(this)
					.setMessage("\n" + super.getString(R.string.msg_exit_save) + "\n")
					.setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							discardAndFinish();
						}
					})
					.setNegativeButton(R.string.label_no, null)
					.setCustomTitle(view)
					.show();
		}
		else
			discardAndFinish();

		return true;
	}

	private void discardAndFinish()
	{
		SQLiteDatabase database = DatabaseManager.getExtraWritable();

		if (database != null)
		{
			// Every workitems row with parent_id -1 is removed before closing.
			database.execSQL("delete from workitems where parent_id = -1");
			database.close();
		}

		super.closeActivity();
	}

	/**
	 * A child picked for editing opens in the same dialog used for new children, and its saved
	 * result goes back through addWorkItem.
	 */
	@Override
	public void onItemChosen(WorkItem item) {

		WorkItemDialog dialog = new WorkItemDialog();

		dialog.setCallback(new WorkItemDialog.OnItemSavedListener() {
			@Override
			public void onItemSaved(WorkItem savedItem) {
				addWorkItem(savedItem);
			}
		}, item);

		dialog.show(super.getFragmentManager(), "DialogWorkItem");
	}

	@Override
	public void onPhotoClick(ImageView imgPhoto) {
		showPhotoOptions(imgPhoto);
	}

	@Override
	protected void onPhotoSelected(String photoPath, Bitmap photoImage) {
		workItem.setPhoto(photoPath);
		editor.setPhoto(photoImage);
	}

	@Override
	protected boolean shouldHandleBack() {
		return confirmExit();
	}

	/**
	 * Sets the result intent with the saved id as "id" but does not finish the activity; when
	 * opened from the map, ActivityMap.updateTime also gets the id.
	 */
	@Override
	public void onSaved(WorkItem item)
	{
		if (openedFromMap)
			ActivityMap.updateTime(item.getId());

		Intent intent = new Intent();

		intent.putExtra("id", item.getId());

		setActivityResult(RESULT_OK, intent);
	}

	@Override
	protected String getPhotoPath()
	{
		return workItem.getPhoto();
	}

	public boolean saveEdits()
	{
		editor.save();
		return true;
	}

	@Override
	public Context getHostContext() {
		return this;
	}

	@Override
	public View getRootView() {
		return super.findViewById(R.id.frameRoot);
	}

	@Override
	public WorkItem getItem() {
		return workItem;
	}

	@Override
	public TrackPoint getGpsPoint() {
		return startPoint;
	}

	@Override
	public TrackPoint getCrossPoint() {
		return crossPoint;
	}

	/**
	 * The type picked in the point picker becomes a new child through addWorkItemOfType.
	 */
	@Override
	public void onAddClicked()
	{
		PointPickerDialog dialog = new PointPickerDialog();

		dialog.setOptions(true, false);
		dialog.setOnPointSelectedListener(new PointPickerDialog.OnPointSelectedListener() {
			@Override
			public void onPointSelected(int type) {
				addWorkItemOfType(type);
			}
		});

		dialog.show(super.getDialogFragmentManager(), "SelectPoint");
	}

	@Override
	public boolean isPhotoEnabled() {
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(null);

		setContentView(R.layout.activity_workitem);

		Shared.lockOrientation(this);

		ActionBar actionBar = super.getActionBar();

		actionBar.setTitle(R.string.app_name);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		int typeCode;
		long itemId;
		
		Intent intent = super.getIntent();
		
		if (intent == null)
			return;
		
		openedFromMap = intent.getBooleanExtra("from_map", false);

		isNewItem = false;
		
		// Missing coordinates default to 0, and a point counts as present only when both latitude
		// and longitude are non-zero, so lat 0 with lng 14.5 counts as no GPS point.
		startPoint = new TrackPoint(intent.getDoubleExtra("lat", 0), intent.getDoubleExtra("lng", 0), intent.getDoubleExtra("alt", 0));
		boolean hasGpsPoint = (startPoint.getLatitude() != 0 && startPoint.getLongitude() != 0);
		
		crossPoint = new TrackPoint(intent.getDoubleExtra("lat_cross", 0), intent.getDoubleExtra("lng_cross", 0));
		boolean hasCrossPoint = (crossPoint.getLatitude() != 0 && crossPoint.getLongitude() != 0);

		itemId = intent.getLongExtra("id", 0);

		// An id of 0 means a new item, which also needs a non-zero "type" extra; otherwise setup
		// stops here without an item or an editor.
		if (itemId == 0)
		{
			if ((typeCode = intent.getIntExtra("type", 0)) != 0)
			{
				isNewItem = true;
				workItem = WorkItem.create(typeCode, startPoint);

				long parentId = intent.getLongExtra("id", 0);

				if (parentId > 0)
					workItem.setParentId(parentId);
			}
			else
				return;
		}
		else
			workItem = WorkItem.load(itemId);
		
		if (workItem.getId() > 0)
			super.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		actionBar.setSubtitle(workItem.getTypeCode());

		// The editor reaches the item and both points through this activity's listener getters,
		// and all of them are set by this point.
		editor = new WorkItemEditor(this, hasGpsPoint, hasCrossPoint, isNewItem);

		updateDeleteVisibility();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.work, menu);

		optionsMenu = menu;

		updateDeleteVisibility();
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		
		if (id == android.R.id.home)
			return confirmExit();
		
		if (id == R.id.actions_work_save)
			return saveEdits();

		if (id == R.id.actions_work_delete)
			return confirmDelete();

		return super.onOptionsItemSelected(item);
	}	
	
}
