/*
 * Lists the sites of one region or one sub type and opens a tapped site either on the map or in
 * the POI view. onCreate reads type_id, region_id and name from the intent; a nonzero type id
 * starts TypeSitesLoader, otherwise RegionSitesLoader runs with the region id. Each loader puts up
 * the wait frame in its constructor, builds a name-sorted SiteListAdapter in the background, then
 * shows it. GpsManager fixes and SensorTracker headings keep the adapter's position and bearing
 * current, and favorite changes from ActivityLinkPoi are passed on to the adapter.
 */
package sollerix.lib.activities;

import sollerix.lib.BaseActivity;
import sollerix.lib.R;
import sollerix.lib.hooks.ActivityHooks;
import sollerix.lib.gps.GpsEventListener;
import sollerix.lib.gps.GpsListener;
import sollerix.lib.gps.GpsManager;
import sollerix.lib.gps.GpsStatus;
import sollerix.lib.sites.BitmapCache;
import sollerix.lib.sites.Site;
import sollerix.lib.sites.SiteList;
import sollerix.lib.sites.SiteListAdapter;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.utils.SensorTracker;

import android.app.ActionBar;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ListView;

/**
 * Sites list
 */
@SuppressWarnings ( "ConstantConditions" )
public class ActivitySitesList extends BaseActivity implements ActivityLinkPoi.FavoriteListener, ActivityHooks.ActivityHookListener, GpsListener, SensorTracker.SensorListener
    {
    // Populated by showAdapter; adapter stays null until a loader finishes, which is why the
    // callbacks check it.
    private ListView listView;
    private SiteListAdapter adapter;
    private ExpandableListView expandableList;
    private FrameLayout waitFrame;
    private ActionBar actionBar;
    private GpsManager gpsTracker;
    private SensorTracker sensorTracker;
    // Seeded from the last known fix, which may be null, and replaced only by fixes that pass the
    // distance test in onLocationChanged.
    private TrackPoint lastPosition;

    @Override
    protected void onCreate ( final Bundle savedInstanceState )
        {
        super.onCreate ( savedInstanceState );
        BitmapCache.clearCache ();
        gpsTracker = new GpsManager ( this );
        // Updates are requested with zero time and zero distance; onLocationChanged does its own
        // distance filtering.
        gpsTracker.requestUpdates ( this, 0, 0.0f );
        lastPosition = gpsTracker.getLastLocation ();
        int typeId = 0;
        String name = null;
        long regionId = 0;
        super.setContentView ( R.layout.activity_adventures );

        Intent args = super.getIntent ();
        if ( args != null )
            {
            // type_id is sent as a long and narrowed to int; both ids default to 0 when the extra
            // is missing.
            typeId = ( int ) args.getLongExtra ( "type_id", 0 );
            regionId = args.getLongExtra ( "region_id", 0 );
            name = args.getStringExtra ( "name" );
            }
        actionBar = super.getActionBar ();
        actionBar.setTitle ( R.string.app_name );
        // A null name gives no subtitle.
        actionBar.setSubtitle ( name );
        actionBar.setHomeButtonEnabled ( true );
        actionBar.setDisplayHomeAsUpEnabled ( true );
        waitFrame = ( FrameLayout ) super.findViewById ( R.id.frameWait );
        listView = ( ListView ) super.findViewById ( R.id.list );
        listView.setOnItemClickListener ( new AdapterView.OnItemClickListener ()
            {
            @Override
            public void onItemClick ( final AdapterView<?> parent, final View view, final int i, final long id )
                {
                onItemClicked ( i );
                }
            } );
        expandableList = ( ExpandableListView ) super.findViewById ( R.id.list2 );
        expandableList.setOnChildClickListener ( new ExpandableListView.OnChildClickListener ()
            {
            @Override
            public boolean onChildClick ( final ExpandableListView parent, final View v, final int groupPosition, final int childPosition, final long id )
                {
                onChildClicked ( groupPosition, childPosition );
                // Returning true marks the child click as handled.
                return true;
                }
            } );
        sensorTracker = new SensorTracker ( this, this, 5.0f );

        // A type id of 0 means the screen was opened for a region, so region_id decides what is
        // loaded.
        if ( typeId == 0 )
            new RegionSitesLoader ( this ).execute ( new Long[] { regionId } );
        else
            {
            new TypeSitesLoader ( this ).execute ( new Integer[] { typeId } );
            }

        // The favorite listener is cleared again in onCloseRequested.
        ActivityLinkPoi.setFavoriteListener ( this );
        ActivityHooks.register ( this );
        }

    @Override
    public boolean onOptionsItemSelected ( final MenuItem item )
        {
        final int itemId = item.getItemId ();
        return itemId == android.R.id.home ? finishActivity () : super.onOptionsItemSelected ( item );
        }

    @Override
    protected void onPause ()
        {
        // onResume attaches the listener again only if the manager is not already active.
        if ( gpsTracker != null )
            gpsTracker.stop ();
        sensorTracker.stop ();
        super.onPause ();
        }

    @Override
    protected void onResume ()
        {
        super.onResume ();
        if ( gpsTracker != null && !gpsTracker.isActive () )
            gpsTracker.setListener ( this );
        sensorTracker.start ();
        }

    private class TypeSitesLoader extends AsyncTask
        {
        private ActivitySitesList activity;

        public TypeSitesLoader ( final ActivitySitesList activity )
            {
            this.activity = activity;
            // The constructor runs where execute is called, on the UI thread, so setLoading may
            // touch views here.
            this.activity.setLoading ( true );
            }

        protected SiteListAdapter loadSitesByType ( Integer... params )
            {
            // params[0] is the single id passed to execute.
            final SiteList list = SiteList.loadBySubType ( params[ 0 ] );
            list.sortByName ();

            return new SiteListAdapter ( activity, list );
            }

        protected void onLoaded ( final SiteListAdapter result )
            {
            activity.showAdapter ( result );
            activity.setLoading ( false );
            }

        @Override
        protected Object doInBackground ( Object[] params )
            {
            // The arguments were created as Integer[], so the cast holds.
            return loadSitesByType ( ( Integer[] ) params );
            }

        @Override
        protected void onPostExecute ( Object result )
            {
            onLoaded ( ( SiteListAdapter ) result );
            }
        }

    private class RegionSitesLoader extends AsyncTask
        {
        private ActivitySitesList activity;

        public RegionSitesLoader ( final ActivitySitesList activity )
            {
            this.activity = activity;
            this.activity.setLoading ( true );
            }

        protected SiteListAdapter loadSitesByRegion ( Long... params )
            {
            final SiteList list = SiteList.loadByRegion ( params[ 0 ] );
            list.sortByName ();

            return new SiteListAdapter ( activity, list );
            }

        protected void onLoaded ( final SiteListAdapter result )
            {
            activity.showAdapter ( result );
            activity.setLoading ( false );
            }

        @Override
        protected Object doInBackground ( Object[] params )
            {
            // The arguments were created as Long[], so the cast holds.
            return loadSitesByRegion ( ( Long[] ) params );
            }

        @Override
        protected void onPostExecute ( Object result )
            {
            onLoaded ( ( SiteListAdapter ) result );
            }
        }

    private void showAdapter ( final SiteListAdapter adapter )
        {
        this.adapter = adapter;
        // Bearing and position are set before the adapter is attached, so the first rows drawn
        // already use them.
        this.adapter.setBearing ( sensorTracker.getBearing () );
        this.adapter.setCurrentPoint ( lastPosition );
        listView.setAdapter ( adapter );
        BitmapCache.clearCache ();
        }

    // The expandable list is hidden in both states; only the plain list returns after loading.
    private void setLoading ( final boolean value )
        {
        if ( value )
            {
            waitFrame.setVisibility ( View.VISIBLE );
            listView.setVisibility ( View.GONE );
            expandableList.setVisibility ( View.GONE );
            }
        else
            {
            waitFrame.setVisibility ( View.GONE );
            listView.setVisibility ( View.VISIBLE );
            expandableList.setVisibility ( View.GONE );
            }
        }

    private void onChildClicked ( final int groupPosition, final int childPosition )
        {
        }

    private void onItemClicked ( final int position )
        {
        // Rows can be clicked only after showAdapter, so adapter is set here.
        final Site site = ( Site ) adapter.getItem ( position );
        // Sites of sub type 890 are opened on the map instead of the POI view
        if ( site.getSubType () == 890 )
            {
            final Intent intent = new Intent ( this, ActivityMap.class );
            // The map receives the site's coordinates plus a zoom level.
            intent.putExtra ( "args_lat", site.getLatitude () );
            intent.putExtra ( "args_lng", site.getLongitude () );
            intent.putExtra ( "args_zoom", 18 );
            super.startActivity ( intent );
            }
        else
            {
            final Intent intent = new Intent ( this, ActivityLinkPoi.class );
            // Every other site opens in ActivityLinkPoi by its row id.
            intent.putExtra ( "site_id", site.getRowId () );
            super.startActivity ( intent );
            }
        }

    @Override
    public boolean isHookActive ()
        {
        return false;
        }

    @Override
    protected boolean shouldHandleBack ()
        {
        return false;
        }

    @Override
    public void onCloseRequested ()
        {
        ActivityLinkPoi.clearFavoriteListener ();
        super.finish ();
        }

    @Override
    public void onFavoriteChanged ( final long siteId, final boolean favorite )
        {
        if ( adapter != null )
            {
            // Changes arriving before loading ends are dropped, since there is no adapter yet.
            adapter.setFavorite ( siteId, favorite );
            }
        }

    @Override
    public void onStatusChanged ( final GpsEventListener source, final String provider, final int status, final Bundle extras )
        {
        }

    @Override
    public void onProviderDisabled ( final GpsEventListener source, final String provider )
        {
        }

    @Override
    public void onGpsNmea ( final GpsEventListener source, final String message )
        {
        }

    @Override
    public void onGpsStatusChanged ( final GpsStatus status )
        {
        }

    @Override
    public void onHeadingChanged ( final float heading )
        {
        if ( adapter != null )
            {
            // Headings may come from another thread, so the bearing update is posted to the UI
            // thread.
            runOnUiThread ( new Runnable ()
                {
                @Override
                public void run ()
                    {
                    adapter.setBearing ( heading );
                    }
                } );
            }
        }

    @Override
    public void onLocationChanged ( final GpsEventListener source, final TrackPoint tp )
        {
        // Only refresh once the position moved at least 10 units
        if ( adapter != null && ( lastPosition == null || !( lastPosition.distanceTo ( tp ) < 10.0 ) ) )
            {
            // With no earlier position any fix is taken; otherwise a fix 4 units away is ignored
            // while one 10 or more away is taken, and a NaN distance also passes because !(NaN <
            // 10) is true.
            lastPosition = tp;
            adapter.setCurrentPoint ( lastPosition );
            }
        }
    }
