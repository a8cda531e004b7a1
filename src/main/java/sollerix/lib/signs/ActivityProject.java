package sollerix.lib.signs;

import sollerix.lib.BaseActivity;
import sollerix.lib.R;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.hooks.ActivityHooks;
import sollerix.lib.maps.data.lists.SelectableMapItem;
import sollerix.lib.signs.data.ProjectPagerAdapter;
import sollerix.lib.signs.work.ActivityWorkItem;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Shows one project's data in a pager. Edits open as child activities, and change flags or a focus
 * id are passed on to the map activity.
 */
public class ActivityProject extends BaseActivity implements ActivityHooks.ActivityHookListener {

  /**
   * The request codes tell onActivityResult which kind of list to refresh.
   */
  private final int signRequestCode = 1001;
  private final int workItemRequestCode = 1002;

  private boolean pointChanged;
  private boolean trackChanged;
  private long trackFocus, pointFocus;

  private ProjectPagerAdapter pagerAdapter;
  private ViewPager pager;

  private Menu optionsMenu;

  /**
   * Builds an intent containing the current project state
   *
   * @param useMap Targets the map activity
   * @return New intent
   */
  private Intent buildResultIntent(boolean useMap) {
    Intent intent;
    if (useMap) {
      intent = new Intent(this, ActivityMap.class);
    } else {
      intent = new Intent();
    }
    // The change flags and both focus ids always go along, even when unset (false / 0).
    intent.putExtra("POINT_CHANGE", pointChanged);
    intent.putExtra("TRACK_CHANGE", trackChanged);
    intent.putExtra("TRACK_FOCUS", trackFocus);
    intent.putExtra("POINT_FOCUS", pointFocus);
    return intent;
  }

  /**
   * Shows or hides given menu item without changing its action mode
   *
   * @param id Menu item ID
   * @param visible Should item be visible
   */
  private void setMenuItemVisible(int id, boolean visible) {
    setMenuItemVisibility(id, visible, false);
  }

  /**
   * Shows or hides given menu item. Shows icons using action always when <code>asIcon</code> is set to
   * <code>true</code>
   *
   * @param id Menu item ID
   * @param visible Should item be visible
   * @param asIcon Show as icon if enabled
   */
  private void setMenuItemVisibility(int id, boolean visible, boolean asIcon) {
    MenuItem item = optionsMenu.findItem(id);
    if (item != null) {
      if (asIcon) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
      }

      // Shows or hides item
      item.setVisible(visible);
    }
  }

  /**
   * Shows the sign or work item editor for the given id
   */
  private void openItemEditor(long id) {
    Intent intent;

    // Shows work item editor
    if (id < 0) {
      // A negative id marks a work item, so -7 opens work item 7. Its result arrives under
      // signRequestCode, which triggers refreshItems rather than refreshWorkItems.
      intent = new Intent(this, ActivityWorkItem.class);
      intent.putExtra("id", -id);
    } else {
      intent = new Intent(this, ActivitySign.class);
      intent.putExtra("args_sign_id", id);
    }

    // Shows the dialog
    super.startActivityForResult(intent, signRequestCode);
  }

  /**
   * Shows the work item editor for the given id
   */
  private void openWorkItem(long id) {
    // Here the id is used unchanged, and the result arrives under workItemRequestCode, so only
    // work items are refreshed.
    Intent intent = new Intent(this, ActivityWorkItem.class);
    intent.putExtra("id", id);

    // Shows the dialog
    super.startActivityForResult(intent, workItemRequestCode);
  }

  /**
   * Hides import and export items
   */
  private void disableMenuKey() {
    // asIcon forces SHOW_AS_ACTION_ALWAYS on these items even though they are hidden.
    setMenuItemVisibility(R.id.action_data_export, false, true);
    setMenuItemVisibility(R.id.action_import_data, false, true);
  }

  /**
   * Updates option menu state using current selection
   */
  private void updateMenuState() {
    // Calls made before onCreateOptionsMenu are ignored. After the update, disableMenuKey keeps
    // import and export hidden on every page.
    if (optionsMenu != null) {
      // The current page must be a SelectableMapItem, or the cast throws.
      SelectableMapItem item = (SelectableMapItem) pagerAdapter.getPage(pager.getCurrentItem());

      // Selection
      setMenuItemVisible(R.id.action_select_all, !item.areAllSelected(true));
      setMenuItemVisible(R.id.action_select_none, !item.areAllSelected(false));
      setMenuItemVisible(R.id.action_select_invert, item.hasItems());

      // Layers
      if (item.hasVisibility()) {
        setMenuItemVisible(R.id.action_show_all, !item.areAllVisible(true));
        setMenuItemVisible(R.id.action_show_none, !item.areAllVisible(false));
        setMenuItemVisible(R.id.action_show_invert, item.hasItems());
      } else {
        setMenuItemVisible(R.id.action_show_all, false);
        setMenuItemVisible(R.id.action_show_none, false);
        setMenuItemVisible(R.id.action_show_invert, false);
      }

      // Operations
      setMenuItemVisibility(R.id.action_delete_data, item.hasSelection(), false);

      // Disables data exchange
      disableMenuKey();
    }
  }

  /**
   * The map is started before finishing, so the map receives this state and this screen leaves the
   * back stack.
   */
  private void finishWithResult() {
    // Shows the map with the current project state
    // and closes this activity
    startActivity(buildResultIntent(true));
    super.finish();
  }

  @Override
  protected boolean shouldHandleBack() {
    return false;
  }

  @Override
  public boolean isHookActive() {
    return false;
  }

  @Override
  public void onCloseRequested() {
    super.finishActivity();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only RESULT_OK refreshes lists. A cancelled editor leaves them unchanged.
    if (resultCode == RESULT_OK) {
      if (requestCode == signRequestCode) {
        // Edited sign or work item
        pagerAdapter.refreshItems();
      } else if (requestCode == workItemRequestCode) {
        // Edited work item
        pagerAdapter.refreshWorkItems();
      }
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_data);

    // Defaults
    long id = 0;
    String title = super.getString(R.string.label_project);

    // Reads parent activity parameters
    Intent intent = super.getIntent();
    if (intent != null) {
      // Without an intent, id stays 0 and the default title is kept. An intent lacking
      // "project_name" sets the subtitle to null.
      id = intent.getLongExtra("project_id", 0);
      title = intent.getStringExtra("project_name");
    }

    // Shows parent's title in a sub title
    ActionBar actionBar = super.getActionBar();
    actionBar.setTitle(R.string.app_name);
    actionBar.setSubtitle(title);
    actionBar.setHomeButtonEnabled(true);
    actionBar.setDisplayHomeAsUpEnabled(true);

    // Pager adapter
    pagerAdapter = new ProjectPagerAdapter(getSupportFragmentManager(), this, id);
    pagerAdapter.setListener(new ProjectPagerAdapter.ProjectPagerListener() {
      @Override
      public void onTrackChanged() {
        // Tracks changed
        trackChanged = true;
      }

      @Override
      public void onEditItem(long id) {
        openItemEditor(id);
      }

      @Override
      public void onPointChanged() {
        // Points changed
        pointChanged = true;
      }

      @Override
      public void onEditWorkItem(long id) {
        openWorkItem(id);
      }

      @Override
      public void onSelectionChanged() {
        // Update option menu depending on list selection
        updateMenuState();
      }

      @Override
      public void onShowTrack(long id) {
        // Track to be focused by the map activity
        trackFocus = id;
        // trackFocus is set before the result intent is built, so the map receives it.
        finishWithResult();
      }

      @Override
      public void onHideDataExchange() {
        // Hides import and export items
        disableMenuKey();
      }

      @Override
      public void onShowPoint(long id) {
        // Point to be focused by the map activity
        pointFocus = id;
        // pointFocus is set before the result intent is built, so the map receives it.
        finishWithResult();
      }
    });

    // Pager
    pager = (ViewPager) findViewById(R.id.pager);
    pager.setAdapter(pagerAdapter);

    // Selects the default pager item
    pager.setCurrentItem(pagerAdapter.getDefaultPage());

    // Pager changes
    pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      @Override
      public void onPageSelected(int position) {
        // Another page was selected
        updateMenuState();
      }

      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
      }

      @Override
      public void onPageScrollStateChanged(int state) {
      }
    });

    // Registers listener with user activity hooks
    ActivityHooks.register(this);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    optionsMenu = menu;
    return true;
  }

  /**
   * This runs before each display of the menu, so visibility is recomputed for the current page
   * and selection.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Replaces the old menu
    optionsMenu = menu;

    // Updates menu items for the current page
    updateMenuState();

    // Done
    return super.onPrepareOptionsMenu(menu);
  }
}
