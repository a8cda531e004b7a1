/*
 * Shows all works, loaded off the UI thread, and lets the user change the selection and visibility
 * of every work at once, export the selected ones and delete them. reloadWorks hides the list
 * behind a wait frame and starts ProjectsLoader. Its result reaches showWorks, which builds the
 * adapter, swaps the views back and refreshes the menu. Each bulk change opens one writable
 * database handle, updates every Work, tells the data store, saves each work, closes the handle
 * and redraws the list. Menu item visibility is recomputed from the adapter whenever the menu is
 * built or prepared, the works load, or a single row changes.
 */
package sollerix.lib.signs;

import sollerix.lib.AppBase;
import sollerix.lib.AppPlugin;
import sollerix.lib.BaseActivity;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.hooks.ActivityHooks;
import sollerix.lib.database.DatabaseManager;
import sollerix.lib.exchange.ExportDialog;
import sollerix.lib.exchange.ExportNameDialog;
import sollerix.lib.utils.DialogUtils;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;

import java.io.File;

/**
 * Lists every work and lets the user select or show them in bulk, export the selection and delete
 * it. Work selection and visibility are kept on the Work objects, in the works table and through
 * the data store.
 */
public class ActivityProjects extends BaseActivity implements ActivityHooks.ActivityHookListener, ExportNameDialog.ExportNameListener {
    /**
     * Null until the first load completes. updateMenuState does nothing while it is null, but the
     * bulk menu actions assume it is set.
     */
    private WorkListAdapter adapter;
    private ListView listView;
    private FrameLayout waitFrame;
    /**
     * Set by onCreateOptionsMenu and onPrepareOptionsMenu. While it is still null, updateMenuState
     * leaves the menu untouched.
     */
    private Menu menu;

    private void setMenuItemVisible(int menuId, boolean visible) {
	setMenuItemVisibleAsAction(menuId, visible, false);
    }

    /**
     * Ids missing from the menu are ignored. A true showAsAction only ever pins the item as always
     * shown; false leaves its current action setting alone.
     */
    private void setMenuItemVisibleAsAction(int menuId, boolean visible, boolean showAsAction) {
	MenuItem item = menu.findItem(menuId);
	if (item != null) {
	    if (showAsAction) {
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    }
	    item.setVisible(visible);
	}
    }

    /**
     * Passes the chosen format, file name and website flag to a new ExportDialog, which does the
     * actual export.
     */
    private void exportFile(Shared.ExchangeFile exchangeFile, String fileName, boolean website) {
	ExportDialog dlg = new ExportDialog();
	dlg.setExportData(exchangeFile, fileName, true, true, website);
	dlg.show(super.getFragmentManager(), "Export");
    }

    /**
     * Tells the data store about the work before starting the project screen, which receives the
     * work's id and name as the extras "project_id" and "project_name".
     */
    private void openWork(Work work) {
	AppBase.getInstance().getDataStore().onProjectsCreated(this, work);
	Intent intent = new Intent(this, ActivityProject.class);
	intent.putExtra("project_id", work.getId());
	intent.putExtra("project_name", work.getName());
	super.startActivity(intent);
    }

    /**
     * Loads every work on a background thread and hands the list back on the UI thread.
     * doInBackground and onPostExecute delegate to loadWorks and onWorksLoaded.
     */
    private class ProjectsLoader extends AsyncTask<Void, Void, WorkList> {
	private ActivityProjects activity;
	ProjectsLoader(ActivityProjects act) {
	    activity = act;
	}

	protected WorkList doInBackground(Void... params) {
	    return loadWorks(params);
	}

	protected WorkList loadWorks(Void... params) {
	    return WorkList.loadAll();
	}

	@Override
	protected void onPostExecute(WorkList works) {
	    onWorksLoaded(works);
	}

	protected void onWorksLoaded(WorkList works) {
	    activity.showWorks(works);
	}
    }

    /**
     * Replaces any earlier adapter with a new one. A row click opens that work, while selection or
     * visibility toggles on a row only recompute the menu.
     */
    private void showWorks(WorkList works) {
	adapter = new WorkListAdapter(this, works, true);
	adapter.setListener(new WorkListAdapter.WorkListener() {
	    @Override
	    public void onWorkClick(Work work) {
		openWork(work);
	    }

	    @Override
	    public void onSelectionChanged(Work work) {
		disableMenuKey();
	    }

	    @Override
	    public void onVisibilityChanged(Work work) {
		disableMenuKey();
	    }
	});
	listView.setAdapter(adapter);
	waitFrame.setVisibility(View.GONE);
	listView.setVisibility(View.VISIBLE);
	updateMenuState();
    }

    /**
     * On success, asks whether to share the exported file and shares it only on Yes. Otherwise it
     * shows a failure message that names the file.
     */
    private void showExportResult(boolean sentToWebsite, final String exportedFile) {
	if (sentToWebsite) {
	    View alertView = DialogUtils.createTitleView(
		super.getLayoutInflater(),
		R.drawable.ic_launcher,
		super.getString(R.string.app_name)
	    );

	    new AlertDialog.Builder(this)
		.setMessage("\n" + super.getString(R.string.label_export_all_success, exportedFile) + "\n")
		.setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
			shareFile(exportedFile);
		    }
		})
		.setNegativeButton(R.string.label_no, null)
		.setCustomTitle(alertView)
		.show();
	} else {
	    super.showMessage(super.getString(R.string.label_export_signs_failed, exportedFile));
	}
    }

    /**
     * Gives every work the same flag, stores it and tells the data store once per work. All calls
     * share one database handle, which is closed after the loop. Returns true so the menu event
     * counts as handled.
     */
    private boolean setAllSelected(boolean selected) {
	AppPlugin dataStore = AppBase.getInstance().getDataStore();
	SQLiteDatabase db = DatabaseManager.getExtraWritable();
	for (Work work : adapter.getWorks()) {
	    work.setSelected(selected);
	    dataStore.onDatabaseOpen(db, work, selected);
	    work.save(db);
	}
	db.close();
	// The rows redraw from the Work objects, which were already changed in memory inside the loop.
	adapter.notifyDataSetChanged();
	return true;
    }

    /**
     * Does nothing if the exported file no longer exists. Otherwise it offers the file as an html
     * attachment through a chooser, with a recipient list holding one empty address and a subject
     * made of the app sub-name and the file name.
     */
    private void shareFile(final String exportedFile) {
	File file = new File(exportedFile);
	if (file.exists()) {
	    Intent intent = new Intent(android.content.Intent.ACTION_SEND);
	    intent.setType("text/html");
	    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
	    intent.putExtra(Intent.EXTRA_SUBJECT, super.getString(R.string.app_name_sub) + " - " + file.getName());
	    intent.putExtra(Intent.EXTRA_TEXT, "DATABOOK " + file.getName());

	    Uri uri = Uri.fromFile(file);
	    intent.putExtra(Intent.EXTRA_STREAM, uri);
	    super.startActivity(Intent.createChooser(intent, super.getString(R.string.label_share_choose)));
	}
    }

    /**
     * Works like setAllSelected, but for visibility. Each work gets the flag, is passed to the
     * data store's onDatabaseClose with the new value, is saved, and then has updateVisibility run
     * on the same shared handle. The handle is closed only after the loop.
     */
    private boolean setAllVisible(boolean visible) {
	AppPlugin dataStore = AppBase.getInstance().getDataStore();
	SQLiteDatabase db = DatabaseManager.getExtraWritable();
	for (Work work : adapter.getWorks()) {
	    work.setVisible(visible);
	    dataStore.onDatabaseClose(db, work, visible);
	    work.save(db);
	    work.updateVisibility(db);
	}
	db.close();
	adapter.notifyDataSetChanged();
	return true;
    }

    /**
     * Only recomputes the menu state after a row changes.
     */
    private void disableMenuKey() {
	updateMenuState();
    }

    /**
     * Shows the wait frame in place of the list until ProjectsLoader finishes. It runs from
     * onCreate and again after a delete.
     */
    private void reloadWorks() {
	waitFrame.setVisibility(View.VISIBLE);
	listView.setVisibility(View.GONE);
	ProjectsLoader task = new ProjectsLoader(this);
	task.execute();
    }

    /**
     * Hides each action that would change nothing. For example, if all three works are selected,
     * allSelectedMatches(true) holds, so select-all hides and select-none shows. The invert items
     * show whenever the list is not empty. Delete and export appear only while something is
     * selected, with export pinned as an action, and import is always hidden.
     */
    private void updateMenuState() {
	if (adapter != null) {
	    if (menu != null) {
		setMenuItemVisible(R.id.action_select_all,    !adapter.allSelectedMatches(true));
		setMenuItemVisible(R.id.action_select_none,    !adapter.allSelectedMatches(false));
		setMenuItemVisible(R.id.action_select_invert, adapter.getCount() > 0);
		setMenuItemVisible(R.id.action_show_all,       !adapter.allVisibleMatches(true));
		setMenuItemVisible(R.id.action_show_none,      !adapter.allVisibleMatches(false));
		setMenuItemVisible(R.id.action_show_invert,    adapter.getCount() > 0);
		setMenuItemVisibleAsAction(R.id.action_delete_data, adapter.hasSelected(), false);
		setMenuItemVisibleAsAction(R.id.action_data_export, adapter.hasSelected(), true);
		setMenuItemVisibleAsAction(R.id.action_import_data, false, false);
	    }
	}
    }

    /**
     * Flips each work on its own, so a selection of A out of A, B and C becomes B and C. The store
     * and the data store each get the new value, and the handle is closed after the loop.
     */
    private boolean invertSelection() {
	AppPlugin dataStore = AppBase.getInstance().getDataStore();
	SQLiteDatabase db = DatabaseManager.getExtraWritable();
	for (Work work : adapter.getWorks()) {
	    boolean selected = !work.isSelected();
	    work.setSelected(selected);
	    dataStore.onDatabaseOpen(db, work, selected);
	    work.save(db);
	}
	db.close();
	adapter.notifyDataSetChanged();
	return true;
    }

    /**
     * Flips visibility per work, in the same order as setAllVisible: set the flag, tell the data
     * store, save, then updateVisibility on the shared handle.
     */
    private boolean invertVisibility() {
	AppPlugin dataStore = AppBase.getInstance().getDataStore();
	SQLiteDatabase db = DatabaseManager.getExtraWritable();
	for (Work work : adapter.getWorks()) {
	    boolean visible = !work.isVisible();
	    work.setVisible(visible);
	    dataStore.onDatabaseClose(db, work, visible);
	    work.save(db);
	    work.updateVisibility(db);
	}
	db.close();
	adapter.notifyDataSetChanged();
	return true;
    }

    /**
     * With nothing selected, only a message is shown. Otherwise the data store gets the first
     * chance, using the name from getSingleSelectedName. Only if handleAction returns false does
     * the activity pick a dialog: ExportWorksDialog when signs are supported and the sign type is
     * Simple, or otherwise ExportNameDialog, which reports back through onExportChosen.
     */
    private boolean exportData() {
	if (!adapter.hasSelected()) {
	    super.showMessageRes(R.string.msg_export_no_items);
	} else {
	    String fileName = adapter.getSingleSelectedName();
	    if (!AppBase.getInstance().getDataStore().handleAction(this, fileName)) {
		if (Shared.AppConfig.isSupportsSigns() && Shared.AppConfig.getSignType() == Sign.Type.Simple) {
		    ExportWorksDialog dlg = new ExportWorksDialog();
		    dlg.setListener(new ExportWorksDialog.ExportWorksListener() {

			@Override
			public void onCancel() {

			}

			@Override
			public void onExportFinished(boolean sentToWebsite, final String exportedFile) {
			    showExportResult(sentToWebsite, exportedFile);
			}
		    }, fileName);

		    dlg.show(super.getSupportFragmentManager(), "ExportWorks");
		} else {
		    ExportNameDialog dlg = new ExportNameDialog();
		    dlg.setListener(this);
		    dlg.show(super.getFragmentManager(), "ExportName");
		}
	    }
	}
	return true;
    }

    /**
     * Callback from ExportNameDialog. It forwards the chosen type, name and website flag to
     * exportFile.
     */
    @Override
    public void onExportChosen(Shared.ExchangeFile exportType, String fileName, boolean website) {
	exportFile(exportType, fileName, website);
    }

    /**
     * Returns true at once, before the user answers. Only the Yes button runs deleteSelected, and
     * No just closes the dialog.
     */
    private boolean confirmDelete() {
	View alertView = DialogUtils.createTitleView(
	    super.getLayoutInflater(),
	    R.drawable.ic_launcher,
	    super.getString(R.string.app_name)
	);

	new AlertDialog.Builder(this)
	    .setMessage("\n" + super.getString(R.string.msg_delect_work) + "\n")
	    .setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
		    deleteSelected();
		}
	    })
	    .setNegativeButton(R.string.label_no, null)
	    .setCustomTitle(alertView)
	    .show();
	return true;
    }

    /**
     * For each selected work, its children are removed first and then its row in works by id, all
     * on one handle. Afterwards the list is reloaded from the database rather than edited in
     * place.
     */
    private void deleteSelected() {
	SQLiteDatabase db = DatabaseManager.getExtraWritable();
	for (Work work : adapter.getWorks()) {
	    if (work.isSelected()) {
		work.deleteChildren(db);
		db.execSQL("delete from works where _id = " + work.getId());
	    }
	}
	db.close();
	reloadWorks();
    }

    private boolean importData() {
	return true;
    }

    /**
     * Back always closes this screen with RESULT_OK and reports the event as handled.
     */
    @Override
    protected boolean shouldHandleBack() {
	finishWithResult(RESULT_OK);
	return true;
    }

    @Override
    public boolean isHookActive() {
	return false;
    }

    /**
     * Reached through the ActivityHooks registration made in onCreate; it closes the screen.
     */
    @Override
    public void onCloseRequested() {
	super.finishActivity();
    }

    // Events
    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.fragment_data);

	ActionBar actionBar = super.getActionBar();
	actionBar.setTitle(R.string.app_name);
	actionBar.setSubtitle(R.string.menu_projects);
	actionBar.setHomeButtonEnabled(true);
	actionBar.setDisplayHomeAsUpEnabled(true);

	listView = (ListView)super.findViewById(R.id.list);
	waitFrame = (FrameLayout)super.findViewById(R.id.frameWait);
	// Loading starts here, so the adapter can still be null when the options menu is first built.
	reloadWorks();
	ActivityHooks.register(this);
    }

    /**
     * Keeps the menu for later updates. Item visibility is set at once, but only after the works
     * have loaded, because updateMenuState needs the adapter.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
	this.menu = menu;
	MenuInflater inflater = super.getMenuInflater();
	inflater.inflate(R.menu.data, menu);
	updateMenuState();
	return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	int itemId = item.getItemId();
	// The action bar's home button follows the same path as Back.
	if (itemId == android.R.id.home) {
	    return shouldHandleBack();
	} else if (itemId == R.id.action_select_all) {
	    return setAllSelected(true);
	} else if (itemId == R.id.action_select_none) {
	    return setAllSelected(false);
	} else if (itemId == R.id.action_select_invert) {
	    return invertSelection();
	} else if (itemId == R.id.action_show_all) {
	    return setAllVisible(true);
	} else if (itemId == R.id.action_show_none) {
	    return setAllVisible(false);
	} else if (itemId == R.id.action_show_invert) {
	    return invertVisibility();
	} else if (itemId == R.id.action_data_export) {
	    return exportData();
	} else if (itemId == R.id.action_delete_data) {
	    return confirmDelete();
	} else if (itemId == R.id.action_import_data) {
	    return importData();
	} else {
	    return super.onOptionsItemSelected(item);
	}
    }

    /**
     * Stores the menu again and recomputes item visibility each time the menu is about to be
     * shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
	this.menu = menu;
	updateMenuState();
	return super.onPrepareOptionsMenu(menu);
    }
}
