/*
 * Shows a grid of tappable tiles, one per region or one per site type, and opens a site list for
 * the tapped tile. On creation a background SitesLoader loads the regions, attaches drawables and
 * display names for the types, and returns both collections on the UI thread through
 * onSitesLoaded, which builds the tiles and hides the wait frame. The sort choice is read from and
 * saved to Preferences, decides which collection buildTiles draws, and drives the menu check
 * marks. A static instance lets reload() restart loading from elsewhere, and the menu can start an
 * adventures download whose file is then passed to MapLoader.
 */
package sollerix.lib.activities;

import sollerix.lib.AppBase;
import sollerix.lib.BaseActivity;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.hooks.ActivityHooks;
import sollerix.lib.controls.SiteButton;
import sollerix.lib.download.DownloadDialog;
import sollerix.lib.download.DownloadType;
import sollerix.lib.download.MapLoader;
import sollerix.lib.files.Storage;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.settings.Preferences;
import sollerix.lib.sites.BitmapCache;
import sollerix.lib.sites.Region;
import sollerix.lib.sites.Regions;
import sollerix.lib.sites.SiteEntryList;
import sollerix.lib.sites.SiteType;

import android.app.ActionBar;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.io.File;
import java.util.Locale;

public class ActivitySites extends BaseActivity implements ActivityHooks.ActivityHookListener, DownloadDialog.DownloadListener
    {
    /**
     * Set in onCreate and cleared in onCloseRequested; reload() does nothing while it is null.
     */
    private static ActivitySites instance;
    /**
     * Null until the first load completes; setSortType skips rebuilding the tiles while this or
     * siteTypes is null.
     */
    private Regions regions;
    private SiteEntryList siteTypes;
    /**
     * Restored from Preferences in onCreate, so the last chosen grouping survives a restart.
     */
    private Adventure.SortType sortType;
    private LinearLayout tilesLayout;
    private FrameLayout waitFrame;
    /**
     * Both menu items stay null until onCreateOptionsMenu runs, which can happen after the loader
     * has finished, so updateSortChecks checks them first.
     */
    private MenuItem regionItem;
    private MenuItem typeItem;

    @Override
    protected void onCreate ( Bundle savedInstanceState )
        {
        super.onCreate ( savedInstanceState );
        instance = this;
        sortType = Preferences.getInstance ().getSitesSortType ();
        setContentView ( R.layout.activity_sites );
        final ActionBar actionBar = super.getActionBar ();
        actionBar.setTitle ( R.string.app_name );
        actionBar.setHomeButtonEnabled ( true );
        actionBar.setDisplayHomeAsUpEnabled ( true );
        tilesLayout = ( LinearLayout ) super.findViewById ( R.id.frameSites );
        waitFrame = ( FrameLayout ) super.findViewById ( R.id.frameWait );
        // Loading runs off the UI thread; the tiles are built only when onPostExecute delivers the
        // result.
        new SitesLoader ( this ).execute ( new Void[ 0 ] );
        ActivityHooks.register ( this );
        }

    @Override
    public boolean onCreateOptionsMenu ( final Menu menu )
        {
        super.getMenuInflater ().inflate ( R.menu.sites, menu );
        regionItem = menu.findItem ( R.id.action_sort_region );
        typeItem = menu.findItem ( R.id.action_sort_type );
        updateSortChecks ();
        return true;
        }

    @Override
    public boolean onOptionsItemSelected ( final MenuItem item )
        {
        final int itemId = item.getItemId ();
        // Each branch returns its handler's boolean, so choosing the region sort calls
        // setSortType(Region), which returns true and marks the event handled; ids not listed here
        // fall through to the base class.
        return itemId == android.R.id.home ? finishActivity () : itemId == R.id.action_sort_type
                ? setSortType ( Adventure.SortType.Type ) : itemId == R.id.action_sort_region
                ? setSortType ( Adventure.SortType.Region )
                : itemId == R.id.actions_adventures_download ? downloadAdventures ()
                        : super.onOptionsItemSelected ( item );
        }

    @Override
    protected boolean shouldHandleBack ()
        {
        return false;
        }

    // Functions
    private void openSiteList ( final long regionId )
        {
        // Linear search by database id; if no loaded region matches, nothing is opened.
        Region sel = null;
        for ( Region region : regions )
            {
            if ( region.getDbId () == regionId )
                {
                sel = region;
                break;
                }
            }
        if ( sel != null )
            {
            final Intent intent = new Intent ( this, ActivitySitesList.class );
            // 1002 is the synthetic "all sites" tile
            if ( regionId == 1002L )
                {
                // Sent as type_id so that ActivitySitesList, seeing a nonzero type id, loads by
                // sub type instead of by region.
                intent.putExtra ( "type_id", regionId );
                }
            else
                {
                intent.putExtra ( "region_id", regionId );
                }
            // The name becomes the action-bar subtitle of the list screen.
            intent.putExtra ( "name", sel.getName () );
            super.startActivity ( intent );
            }
        }

    private void onSitesLoaded ( final Regions regions, final SiteEntryList types )
        {
        // Runs on the UI thread from onPostExecute, so touching views here is allowed.
        this.regions = regions;
        this.siteTypes = types;
        buildTiles ();
        waitFrame.setVisibility ( View.GONE );
        }

    private void onSiteTypeClicked ( final SiteType type, final View v )
        {
        final int typeId = type.getId ();
        final String typeName = type.getName ();
        final Intent intent = new Intent ( this, ActivitySitesList.class );
        // Widened to long because ActivitySitesList reads type_id with getLongExtra; an int extra
        // would read back as the default 0 and pick the region loader instead.
        intent.putExtra ( "type_id", ( long ) typeId );
        intent.putExtra ( "name", typeName );
        super.startActivity ( intent );
        }

    @SuppressWarnings ( "UnusedDeclaration" )
    public static void reload ()
        {
        if ( instance != null )
            {
            try
                {
                // reload may be called from any thread, so the reload is posted to the UI thread;
                // any exception is printed and swallowed.
                instance.runOnUiThread ( new Runnable ()
                    {
                    @Override
                    public void run ()
                        {
                        instance.startLoading ();
                        }
                    } );
                }
            catch ( final Exception e )
                {
                e.printStackTrace ();
                }
            }
        }

    private void startLoading ()
        {
        // Shows the wait frame again; onSitesLoaded hides it once the new data arrives.
        waitFrame.setVisibility ( View.VISIBLE );
        new SitesLoader ( this ).execute ( new Void[ 0 ] );
        }

    private void buildTiles ()
        {
        // Clearing first keeps a rebuild, such as a sort change, from adding a second copy of the
        // tiles.
        tilesLayout.removeAllViews ();
        final Resources res = getResources ();
        // Tiles per row comes from a resource; each row's weight sum equals it and each button has
        // width 0 and weight 1, so tiles share the row evenly. With 3 per row and 7 types, rows
        // hold 3, 3 and 1, and the last tile takes a third of the width.
        int tiles = res.getInteger ( R.integer.site_tiles );
        int tilesNum = 0;
        boolean sectionAdded = false;
        LinearLayout section = null;
        if ( sortType == Adventure.SortType.Type )
            {
            for ( final SiteType type : siteTypes )
                {
                if ( !sectionAdded )
                    {
                    section = new LinearLayout ( this );
                    section.setLayoutParams ( new LinearLayout.LayoutParams (
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT ) );
                    section.setWeightSum ( tiles );
                    tilesLayout.addView ( section );
                    sectionAdded = true;
                    }
                final SiteButton btn = new SiteButton ( this );
                btn.setLayoutParams ( new LinearLayout.LayoutParams ( 0, ViewGroup.LayoutParams.WRAP_CONTENT, 1 ) );
                btn.setValue ( type );
                btn.setOnClickListener ( new View.OnClickListener ()
                    {
                    @Override
                    public void onClick ( final View view )
                        {
                        onSiteTypeClicked ( type, btn );
                        }
                    } );
                tilesNum++;
                section.addView ( btn );
                // When the row is full the flag is reset, so the next tile opens a new row.
                if ( tilesNum >= tiles )
                    {
                    tilesNum = 0;
                    sectionAdded = false;
                    }
                }
            }
        else
            {
            for ( final Region region : regions )
                {
                // Regions without sites get no tile, except the all-sites tile, whose own site
                // list is empty.
                if ( region.getDbId () == 1002L || region.getSites ().size () != 0 )
                    {
                    if ( !sectionAdded )
                        {
                        section = new LinearLayout ( this );
                        section.setLayoutParams ( new LinearLayout.LayoutParams (
                                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT ) );
                        section.setWeightSum ( tiles );
                        tilesLayout.addView ( section );
                        sectionAdded = true;
                        }
                    final SiteButton btn = new SiteButton ( this );
                    btn.setLayoutParams ( new LinearLayout.LayoutParams ( 0, ViewGroup.LayoutParams.WRAP_CONTENT, 1 ) );
                    btn.setValue ( region );
                    btn.setOnClickListener ( new View.OnClickListener ()
                        {
                        @Override
                        public void onClick ( final View view )
                            {
                            // Only the id is passed; openSiteList looks the region up again in
                            // regions.
                            openSiteList ( region.getDbId () );
                            }
                        } );
                    tilesNum++;
                    section.addView ( btn );
                    if ( tilesNum >= tiles )
                        {
                        tilesNum = 0;
                        sectionAdded = false;
                        }
                    }
                }
            }
        }

    private void updateSortChecks ()
        {
        if ( regionItem != null )
            regionItem.setChecked ( sortType == Adventure.SortType.Region );
        if ( typeItem != null )
            typeItem.setChecked ( sortType == Adventure.SortType.Type );
        }

    public boolean setSortType ( final Adventure.SortType type )
        {
        sortType = type;
        // Saved at once so that onCreate restores it next time.
        Preferences.getInstance ().setSitesSortType ( sortType );
        // Before the first load there is nothing to draw; onSitesLoaded later builds with the sort
        // chosen here.
        if ( regions != null && siteTypes != null )
            buildTiles ();
        updateSortChecks ();
        // Always true so the menu selection counts as handled.
        return true;
        }

    private boolean downloadAdventures()
        {
        // Without a connection nothing is downloaded, but the menu event is still reported
        // handled.
        if ( Preferences.getInstance ().isConnected () )
            {
            final File file = Storage.getFile ( "adventures" );
            // An existing file is deleted before the download; otherwise its parent directory is
            // created if needed.
            if ( file.exists () )
                {
                file.delete ();
                }
            else
                {
                if ( !file.getParentFile ().exists () )
                    file.getParentFile ().mkdirs ();
                }
            // Describes the download: its kind, progress label, target path, a zero long and the
            // device language code.
            final DownloadType dw = new DownloadType ( DownloadType.Type.Adventures, super.getString ( R.string.label_downloading_adventures ), file.getAbsolutePath (), 0L, Locale.getDefault ().getLanguage () );
            // The app id is placed in the tag query parameter to choose which adventures are
            // fetched.
            final String url = String.format ( "https://203.0.113.10/topoguidemap/php/get_adventures_by_tag_android.php?tag=%s", AppBase.getAppId () );
            dw.url = url;
            // Orientation stays locked while the dialog runs; installDownload and disableMenuKey
            // put the default rotation back.
            Shared.lockOrientation ( this );
            final DownloadDialog dlg = new DownloadDialog ();
            dlg.setDownloadType ( dw );
            dlg.show ( super.getFragmentManager (), "DownloadAdventures" );
            }
        return true;
        }

    @Override
    public void onDownloadChosen ( final DownloadType type )
        {
        // Called by DownloadDialog once a download is chosen; onStart is passed as false.
        installDownload ( type, false );
        }

    @SuppressWarnings ( "UnusedParameters" )
    public void installDownload ( final DownloadType type, final boolean onStart )
        {
        Shared.applyRotationDefault ( this );
        final File file = new File ( type.filePath );
        // If no file was written, nothing is loaded and the main intent is not started.
        if ( file.exists () )
            {
            MapLoader.load ( file );
            final Intent intent = AppBase.getInstance ().getMainIntent ();
            // The main intent carries SKIP_MAP before it is passed to AppBase.setServiceRunning.
            intent.putExtra ( "SKIP_MAP", true );
            AppBase.setServiceRunning ( intent, true );
            }
        }

    // Interface
    @Override
    public void disableMenuKey ()
        {
        Shared.applyRotationDefault ( this );
        }

    @Override
    public boolean isHookActive ()
        {
        return false;
        }

    @Override
    public void onCloseRequested ()
        {
        // Clearing the static reference keeps reload() from working on a finished activity.
        instance = null;
        super.finish ();
        }

    @Override
    public void onDownloadError ( final String error )
        {
        showMessage ( error );
        }

    /**
     * Raw AsyncTask: doInBackground casts its arguments to Void[] and calls loadData, and
     * onPostExecute casts the result to Regions. The types field is written in the background and
     * read in onLoaded, which AsyncTask runs only after doInBackground returns.
     */
    private class SitesLoader extends AsyncTask
        {
        private ActivitySites owner;
        private SiteEntryList types;

        SitesLoader ( final ActivitySites owner )
            {
            this.owner = owner;
            }

        protected Regions loadData ( Void... params )
            {
            final Resources res = owner.getResources ();
            final Regions result;
            String imageName;
            int imageId;

            // The bitmap cache is cleared both before and after loading.
            BitmapCache.clearCache ();
            result = Regions.load();
            if ( result.size () > 0 )
                {
                final String packageName = owner.getPackageName ();
                for ( Region region : result )
                    {
                    // Icons are looked up by the name region_ plus the id; getIdentifier returns 0
                    // when no such drawable exists, and the icon is then set to null.
                    imageName = "region_" + region.getDbId ();
                    imageId = res.getIdentifier ( imageName, "drawable", packageName );
                    region.setIcon ( imageId != 0 ? res.getDrawable ( imageId ) : null );
                    }
                // The all-sites tile is appended, after the real regions, only when at least two
                // regions were loaded.
                if(result.size() > 1)
                    {
                    // Extra tile that lists all sites
                    final Region r= new Region();
                    r.setDbId ( 1002L );
                    imageName = "region_" + r.getDbId ();
                    imageId = res.getIdentifier ( imageName, "drawable", packageName );
                    r.setIcon ( imageId != 0 ? res.getDrawable ( imageId ) : null );
                    r.setNameEn ( owner.getString ( R.string.site_all ) );
                    result.add ( r );
                    }
                }
            // The types come from the loaded regions and are renamed here before being handed to
            // the activity.
            types = result.getEntries ();
            for ( SiteType type : types )
                {
                if ( type != null )
                    {
                    // A resource id of 0 keeps the stored name; any other id replaces it with the
                    // string for the current locale.
                    final int nameId = type.getResId ();
                    if ( nameId == 0 )
                        type.setName ( type.getName () );
                    else
                        {
                        type.setName ( owner.getString ( nameId ) );
                        }
                    }
                }
            // Sorting runs after every name has been set.
            types.sortEntries ();
            BitmapCache.clearCache ();
            return result;
            }

        protected void onLoaded ( final Regions result )
            {
            owner.onSitesLoaded ( result, types );
            }

        @Override
        protected Object doInBackground ( Object[] params )
            {
            return loadData ( ( Void[] ) params );
            }

        @Override
        protected void onPostExecute ( Object result )
            {
            onLoaded ( ( Regions ) result );
            }
        }
    }
