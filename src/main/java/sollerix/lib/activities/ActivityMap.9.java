package sollerix.lib.activities;

import sollerix.lib.AppBase;
import sollerix.lib.AppDebug;
import sollerix.lib.AppPlugin;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.common.ActivityHelper;
import sollerix.lib.controls.AdventureGraph;
import sollerix.lib.controls.ImageDirection;
import sollerix.lib.controls.PathWorksControl;
import sollerix.lib.controls.StateButton;
import sollerix.lib.controls.StatusGpsInfo;
import sollerix.lib.controls.StatusStatistics;
import sollerix.lib.controls.VerticalLine;
import sollerix.lib.controls.floatingmenu.FloatingMenu;
import sollerix.lib.controls.popupmenu.PopupMenu;
import sollerix.lib.download.DownloadManager;
import sollerix.lib.drawer.DrawerToggle;
import sollerix.lib.gps.GpsListener;
import sollerix.lib.hooks.ActivityHooks;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventureItem;
import sollerix.lib.maps.data.adventures.AdventureItem2;
import sollerix.lib.maps.data.adventures.AdventureList;
import sollerix.lib.maps.data.adventures.AdventureManager;
import sollerix.lib.maps.data.adventures.AdventureMarker;
import sollerix.lib.maps.data.adventures.AdventurePoint2;
import sollerix.lib.maps.data.adventures.tasks.AdventureTasks;
import sollerix.lib.maps.layers.AdventureItemLayer;
import sollerix.lib.maps.layers.AdventureLayer;
import sollerix.lib.maps.layers.AdventureMarkerLayer;
import sollerix.lib.maps.layers.AreaLayer;
import sollerix.lib.maps.layers.Compass;
import sollerix.lib.maps.layers.PoiMarkerLayer;
import sollerix.lib.maps.layers.PointLayer;
import sollerix.lib.maps.layers.SignItem;
import sollerix.lib.maps.layers.SignLayer;
import sollerix.lib.maps.layers.TrackLayer;
import sollerix.lib.maps.layers.TrackLayer2;
import sollerix.lib.maps.layers.TrackMarkerItem;
import sollerix.lib.maps.providers.GestureHandler;
import sollerix.lib.maps.providers.MapBubble;
import sollerix.lib.maps.providers.MapProviders;
import sollerix.lib.settings.Preferences;
import sollerix.lib.signs.PointPickerDialog;
import sollerix.lib.signs.Sign;
import sollerix.lib.signs.SignEditor;
import sollerix.lib.signs.SignPicker;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.Tracker;
import sollerix.lib.utils.DialogUtils;
import sollerix.lib.utils.TimeReceiver;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import java.text.NumberFormat;
import java.util.ArrayList;

public class ActivityMap extends FragmentActivity implements DirectionsDialog.DirectionsListener,
        ActivityHooks.ActivityHookListener, DownloadManager.DownloadListener, GpsListener,
        AdventureManager.AdventureEvents, AdventureTasks.AdventureTaskListener, GestureHandler,
        SignPicker.SignListener, SignEditor.SignSelectionListener, Tracker.TrackerListener,
        TimeReceiver.TimeTickListener, org.oscim.map.b.a, org.oscim.map.b.b_2 {

    public static ActivityMap instance;

    private org.oscim.map.b map;
    private FrameLayout contentFrame;

    private PopupMenu popupMenu;
    private FloatingMenu floatingMenu;
    /**
     * The back press consults adventureStarted and isSimulating below: while simulating, back is
     * ignored, and marker taps are still handled.
     */
    private boolean isDrawerOpen;
    private DrawerLayout drawerLayout;
    private DrawerToggle drawerToggle;
    private PoiMarkerLayer<org.oscim.layers.marker.c> poiItemPanel;
    private PointLayer<org.oscim.layers.marker.c> trackPanel;
    private AdventureLayer adventureLayer;
    private TrackLayer2 trackLayer2;
    private Compass compass;
    private Tracker tracker;
    private AppPlugin plugin;
    private VerticalLine graphVerticalLineBig;
    private VerticalLine graphVerticalLineSmall;
    private TextView infoTextFirst;
    private TextView infoTextSecond;
    private TextView distanceLeftSmallText;
    private TextView altitudeTrackText;
    private TextView speedAvgText;
    private long lastUpdateMillis;
    private Adventure currentAdventure;
    private boolean adventureStarted;
    private boolean isSimulating;


    /**
     * Routines for Base Activity
     */

    @Override
    protected void onCreate(final Bundle state) {
        super.onCreate(state);
        // Providers are configured from preferences before the layout and map are set up below.
        MapProviders.configure(Preferences.getInstance().getProviderConfig());

        // The unit string gets a leading space and the prefix a trailing space, so values can be
        // joined to them directly.
        lastSearch = " " + super.getString(R.string.meters);
        labelPrefix = super.getString(R.string.at_meters) + " ";
        // The static reference is set before initState, so it always holds the most recently
        // created instance.
        instance = this;
        initState();
        timeReceiver = new TimeReceiver(this);
        super.setContentView(R.layout.activity_map);

        ActionBar actionBar = super.getActionBar();
        // Any failure while clearing the icon is ignored so the title setup still runs.
        try {
            actionBar.setIcon(null);
        } catch (Exception ignored) {
        }
        String title;
        if (AppDebug.isDebug()) {
            title = "-- DEBUG --";
        } else {
            title = super.getString(R.string.app_name_short);
        }
        actionBar.setTitle(title);
        if (AppBase.getInstance().hasSubtitle()) {
            String subtitle = super.getString(R.string.app_name_sub);
            // A subtitle equal to the title is not shown twice.
            if (!title.equals(subtitle)) {
                actionBar.setSubtitle(subtitle);
            }
        }
        ActivityHelper.setup(this);
        numberFormat = NumberFormat.getInstance();
        initViews();
        plugin = AppBase.getInstance().getPlugin();
        // The plugin gets this activity as listener before the map and drawer are set up.
        plugin.setListener(this);
        setupMap();
        setupDrawer(actionBar);

        crossImage = (ImageView) super.findViewById(R.id.imgCross);
        bottomStatusFrame = (RelativeLayout) super.findViewById(R.id.frameBottomStatus);
        statusFrame1 = (RelativeLayout) super.findViewById(R.id.frameStatus1);
        gpsInfoStatus = (StatusGpsInfo) super.findViewById(R.id.frameStatus2);
        statisticsStatus = (StatusStatistics) super.findViewById(R.id.frameStatus3);
        status1Text = (TextView) super.findViewById(R.id.txtStatus1);
        status2Text = (TextView) super.findViewById(R.id.txtStatus2);
        status3Text = (TextView) super.findViewById(R.id.txtStatus3);
        status4Text = (TextView) super.findViewById(R.id.txtStatus4);
        distanceText = (TextView) super.findViewById(R.id.txtDistance);
        graphAdventureSimulationFrame = (RelativeLayout) super.findViewById(R.id.frameGraphAdventureSimulation);
        graphAdventureSimulationFrame.setVisibility(View.GONE);
        graphAdventureTrackFrame = (RelativeLayout) super.findViewById(R.id.frameGraphAdventureTrack);
        graphAdventureTrackFrame.setVisibility(View.GONE);
        graphTrackFrame = (RelativeLayout) super.findViewById(R.id.frameGraphTrack);
        graphTrackFrame.setVisibility(View.GONE);
        // All three graph frames start hidden, and the track graph is the initial current frame.
        currentGraphFrame = graphTrackFrame;
        adventureGraphBig = (AdventureGraph) super.findViewById(R.id.adventureGraphBig);
        adventureGraphSmall = (AdventureGraph) super.findViewById(R.id.adventureGraphSmall);
        adventureNameBigText = (TextView) super.findViewById(R.id.txtAdventureNameBig);
        adventureTypeBigImage = (ImageView) super.findViewById(R.id.imgAdventureTypeBig);
        adventureSignImage = (ImageView) super.findViewById(R.id.imgAdventureSign);
        ((StateButton) super.findViewById(R.id.imgAdventureDetailsBig)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityMap.this.showAdventureDetails();
            }
        });
        ((StateButton) super.findViewById(R.id.imgAdventureDetailsSmall))
                .setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityMap.this.showAdventureDetails();
            }
        });
        adventureRunBigButton = (StateButton) super.findViewById(R.id.imgAdventureRunBig);
        adventureRunBigButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityMap.this.runAdventure();
            }
        });
        adventureLockButton = (StateButton) super.findViewById(R.id.imgAdventureLock);
        adventureLockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityMap.this.toggleLock();
            }
        });
        ((StateButton) super.findViewById(R.id.imgAdventureInfoBig)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityMap.this.showAdventureInfo();
            }
        });
        graphBigLayout = (RelativeLayout) super.findViewById(R.id.layoutGraphBig);
        adventureHideButton = (StateButton) super.findViewById(R.id.imgAdventureHide);
        adventureHideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityMap.this.hideAdventure();
            }
        });
        photoLargeButton = (StateButton) super.findViewById(R.id.imgPhotoLarge);
        // The buttons start hidden with a neutral tag: an empty string for the photo, 0 for the
        // POI buttons.
        photoLargeButton.setTag("");
        photoLargeButton.setVisibility(View.GONE);
        photoLargeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityMap.this.showPhoto();
            }
        });
        poiLargeButton = (StateButton) super.findViewById(R.id.imgPoiLarge);
        poiLargeButton.setTag(Integer.valueOf(0));
        poiLargeButton.setVisibility(View.GONE);
        poiLargeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityMap.this.showPoi();
            }
        });
        poiSmallButton = (StateButton) super.findViewById(R.id.imgPoiSmall);
        poiSmallButton.setTag(Integer.valueOf(0));
        poiSmallButton.setVisibility(View.GONE);
        poiSmallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityMap.this.showPoi();
            }
        });
        applyInfoPanel(Preferences.getInstance().getInfoPanel());
        initGraphs();
        graphVerticalLineBig = (VerticalLine) super.findViewById(R.id.lineGraphVerticalBig);
        graphVerticalLineSmall = (VerticalLine) super.findViewById(R.id.lineGraphVerticalSmall);
        adventureEmulationBigFrame = (RelativeLayout) super.findViewById(R.id.frameAdventureEmulationBig);
        // INVISIBLE, unlike GONE, keeps the frame's space in the layout.
        adventureEmulationBigFrame.setVisibility(View.INVISIBLE);
        distanceLeftBigText = (TextView) super.findViewById(R.id.txtDistanceLeftBig);
        distanceRightBigText = (TextView) super.findViewById(R.id.txtDistanceRightBig);
        altitudeBigText = (TextView) super.findViewById(R.id.txtAltitudeBig);
        distanceLeftSmallText = (TextView) super.findViewById(R.id.txtDistanceLeftSmall);
        distanceRightSmallText = (TextView) super.findViewById(R.id.txtDistanceRightSmall);
        altitudeSmallText = (TextView) super.findViewById(R.id.txtAltitudeSmall);
        distanceLeftTrackText = (TextView) super.findViewById(R.id.txtDistanceLeftTrack);
        altitudeTrackText = (TextView) super.findViewById(R.id.txtAltitudeTrack);
        altitudeMaxText = (TextView) super.findViewById(R.id.txtAltitudeMax);
        altitudeMinText = (TextView) super.findViewById(R.id.txtAltitudeMin);
        speedText = (TextView) super.findViewById(R.id.txtSpeed);
        speedAvgText = (TextView) super.findViewById(R.id.txtSpeedAvg);
        adventureInfoFrame = (LinearLayout) super.findViewById(R.id.frameAdventureInfo);
        adventureInfoFrame.setVisibility(View.INVISIBLE);
        navigationFrame = (RelativeLayout) super.findViewById(R.id.frameNavigation);
        navigationFrame.setVisibility(View.GONE);
        ((RelativeLayout) super.findViewById(R.id.frameControlsTop)).setPadding(0, barInsets.top, 0, 0);
        adventureDirectionText = (TextView) super.findViewById(R.id.txtAdventureDirection);
        navigationText = (TextView) super.findViewById(R.id.txtNavigation);
        metersText = (TextView) super.findViewById(R.id.txtMeters);
        navigationImage = (ImageDirection) super.findViewById(R.id.imgNavigation);
        directionImage = (ImageDirection) super.findViewById(R.id.imgDirection);
        // The path works control is looked up only when path works is enabled with simple signs;
        // otherwise this method leaves the field unassigned.
        if (Shared.settings.isPathWorksEnabled() && Shared.settings.getSignType() == Sign.Type.Simple) {
            pathWorksControl = (PathWorksControl) super.findViewById(R.id.pathWorksControl);
        }
        adventureDirectionBigImage = (ImageView) super.findViewById(R.id.imgAdventureDirectionBig);
        advLengthText = (TextView) super.findViewById(R.id.txtAdvLength);
        advTimeText = (TextView) super.findViewById(R.id.txtAdvTime);
        advDifficultText = (TextView) super.findViewById(R.id.txtAdvDifficult);
        contentFrame.setPadding(0, barInsets.top, 0, 0);
        initControls();
        // Listener registration and restoring state come after every view lookup, because the
        // callbacks and restored state may touch those views.
        AdventureTasks.getInstance().addListener(this);
        restoreState();
        initLocation();
        // The custom transition is applied unless this is the Sollerix app and it has not been
        // started.
        if (AppBase.isStarted() || !AppBase.isSollerixApp()) {
            super.overridePendingTransition(R.anim.fore_right, R.anim.fore_left);
        }
        Intent intent = super.getIntent();
        if (intent != null) {
            final Bundle extras = intent.getExtras();
            if (extras != null) {
                // Extras are handled 750 ms after creation. Both callbacks below use the same
                // delay on the main looper, and this one is posted first, so it runs before the
                // startup dialog check.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ActivityMap.this.handleIntentExtras(extras);
                    }
                }, 750L);
            }
            // The startup dialogs are checked only when the activity was launched with an intent.
            // The Handler is created on the UI thread, so runOnUiThread runs the check right away
            // instead of re-posting it.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ActivityMap.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ActivityMap.this.checkStartupDialogs();
                        }
                    });
                }
            }, 750L);
        }
        // Hooks, app attachment and the plugin callback come last, once the activity is fully
        // built.
        ActivityHooks.register(this);
        AppBase.getInstance().attachActivity(this);
        plugin.onActivityCreated((Activity) this);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // If id is nonzero the adventure is selected. Otherwise a nonzero deleted_id updates that
        // one work item, and when both are 0 the whole work item layer is refreshed.
        if (requestCode == 1006 && resultCode == RESULT_OK) {
            long sourceId = data.getLongExtra("id", 0);
            if (sourceId == 0) {
                long deletedId = data.getLongExtra("deleted_id", 0);
                if (deletedId == 0) {
                    refreshWorkItemLayer();
                } else {
                    this.updateWorkItem(deletedId);
                }
            } else {
                this.selectAdventureById(sourceId);
            }
        }
        if (requestCode == 1007 && resultCode == RESULT_OK) {
            this.refreshLayers2();
        }
        // Only a successful 1001 result skips this else branch. Every other result, including 1006
        // and 1007 handled above, continues here and reaches the super call at the end, unless an
        // early return comes first.
        if (requestCode == 1001 && resultCode == Activity.RESULT_OK) {
            String mapUrl = data.getStringExtra("MAP_SOURCE");
            this.loadMap(mapUrl);

        } else {
            if (requestCode == 1002 && resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    Bundle args = data.getExtras();
                    if (args == null) {
                        return;
                    }

                    if (args.getBoolean("ADVENTURES_FILTER", false)) {
                        this.refreshLayers();
                    }

                    // ADVENTURES_SHOW wins over ADVENTURES_SOURCE. A source id of 0 means no
                    // adventure to start.
                    if (args.getBoolean("ADVENTURES_SHOW", false)) {
                        this.openAdventures();

                    } else {
                        long sourceId = args.getLong("ADVENTURES_SOURCE", 0);
                        if (sourceId != 0) {
                            this.startAdventure(sourceId, args.getString("ADVENTURES_POI", ""));
                        }
                    }
                }
            }

            // The state is cleared for 1003 and 1005 whatever the result code, including a cancel.
            if (requestCode == 1003 || requestCode == 1005) {
                this.clearState();
            }

            // 1004 is handled for any result code. A null data intent throws inside the try and
            // counts as having no extras.
            if (requestCode == 1004) {
                Bundle args = null;
                try {
                    args = data.getExtras();

                } catch (Exception ignored) {
                }

                if (args == null) {
                    return;
                }

                if (args.getBoolean("TRACK_CHANGE", false) && this.trackLayer2 != null) {
                    this.trackLayer2.refresh();
                }
                if (args.getBoolean("POINT_CHANGE", false) && this.trackPanel != null) {
                    this.trackPanel.refresh();
                }

                // Only positive ids are focused; a missing key reads as 0. When both a track and a
                // point are given, the point is focused after the track.
                long trackId = args.getLong("TRACK_FOCUS");
                if (trackId > 0) {
                    this.showTrack2(trackId);
                }

                long pointId = args.getLong("POINT_FOCUS");
                if (pointId > 0) {
                    this.showTrack(pointId);
                }
                // The boundary command always runs once extras exist, even when nothing changed
                // above.
                this.handleBoundaryCommand(args);
            }

            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onMapTap(double latitude, double longitude, org.oscim.event.e event) {
        // Bubbles are hidden only for event kind 2, while the floating menu closes on every tap.
        // Returning false reports the tap as not consumed.
        if (event.a() == 2) {
            MapBubble.hideAll();
        }
        this.floatingMenu.closeMenu();
        return false;
    }

    @Override
    public boolean onMapPress(double latitude, double longitude, org.oscim.event.e event) {
        MapBubble.hideAll();
        return false;
    }

    @Override
    public void onActionRequested() {
        Shared.requestAction(this);
    }

    @Override
    public boolean shouldHandleBack() {
        return true;
    }

    @Override
    public void onActionFinished() {}

    public void refreshPoiMarkers() {
        // The layer may not exist yet, so the refresh is skipped until it does.
        if (this.poiItemPanel != null) {
            this.poiItemPanel.refresh();
        }
    }

    // status bar and action bar height on top, navigation bar height on bottom
    @SuppressLint("NewApi")
    public Rect getSystemBarInsets() {
        Rect rect = new Rect();
        boolean translucentBars = Build.VERSION.SDK_INT >= 21;
        Resources resources = getResources();
        if (translucentBars) {
            int identifier = resources.getIdentifier("status_bar_height", "dimen", "android");
            if (identifier > 0) {
                rect.top = resources.getDimensionPixelSize(identifier);
                // Only the status bar part is passed on, before the action bar height is added.
                setStatusBarHeight(rect.top);
            }
        }
        TypedArray array = super.getTheme().obtainStyledAttributes(new int[]{android.R.attr.actionBarSize});
        int top = rect.top;
        rect.top = (int) array.getDimension(0, 0.0F) + top;
        // The TypedArray has to be recycled once the dimension is read.
        array.recycle();
        if (translucentBars) {
            int identifier = resources.getIdentifier(
                    resources.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
                            ? "navigation_bar_height" : "navigation_bar_height_landscape", "dimen", "android");
            if (identifier > 0) {
                rect.bottom = resources.getDimensionPixelSize(identifier);
            }
        }
        return rect;
    }

    @Override
    public void onBackPressed() {
        // Each check in order consumes the back press and returns. The drawer comes first, then an
        // open popup, visible bubbles, the floating menu, active tracking, simulation and an
        // active adventure layer. The activity exits only when none of them applies.
        if (this.drawerLayout.j(contentFrame)) {
            drawerLayout.i(contentFrame);

            return;

        } else if (this.popupMenu.isShowing()) {
            return;

        } else if (MapBubble.hideAll()) {
            return;
        }

        // check floating menu
        if (this.floatingMenu.closeMenu()) {
            return;

        } else if (this.tracker != null) {
            if (this.tracker.isTracking()) {
                return;
            }
        }
        if (this.isSimulating) {
            return;
        }

        // While an adventure layer is active, back never exits. It resets the selection only when
        // the adventure has not been started.
        if (this.adventureLayer != null && this.adventureLayer.isActive()) {
            if (this.adventureStarted == false) {
                this.resetSelection();
            }
            return;
        }

        // Asking before closing happens only for the Sollerix app when it is not started.
        // Otherwise back exits at once.
        if (AppBase.isSollerixApp() && AppBase.isStarted() == false) {
            final View titleView = DialogUtils.createTitleView(super.getLayoutInflater(), R.drawable.ic_launcher, super.getString(R.string.app_name));
            new AlertDialog.Builder(this).setMessage("\n" + super.getString(R.string.msg_close_app) + "\n")
                    .setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            exitActivity();
                        }
                    }).setNegativeButton(R.string.label_no, null)
                    .setCustomTitle(titleView).show();

        } else {
            exitActivity();
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration config) {
        super.onConfigurationChanged(config);
        // Both objects may be null if setup has not created them.
        if (this.drawerToggle != null) {
            drawerToggle.onConfigurationChanged(config);
        }
        if (compass != null) {
            compass.refresh();
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        int id = menuItem.getItemId();

        if (id == R.id.action_coordinates_type_dd) {
            return setCoordinatesType(Shared.CoordinatesType.DD);
        }
        if (id == R.id.action_coordinates_type_dmm) {
            return setCoordinatesType(Shared.CoordinatesType.DMM);
        }
        if (id == R.id.action_coordinates_type_dms) {
            return setCoordinatesType(Shared.CoordinatesType.DMS);
        }
        if (id == R.id.action_coordinates_type_egsa) {
            return setCoordinatesType(Shared.CoordinatesType.EGSA);
        }
        if (id == R.id.action_coordinates_type_utm) {
            return setCoordinatesType(Shared.CoordinatesType.UTM);
        }

        if (id == R.id.action_statistics_type_a) {
            return setStatisticsType(Shared.StatisticsType.TypeA);
        }
        if (id == R.id.action_statistics_type_b) {
            return setStatisticsType(Shared.StatisticsType.TypeB);
        }
        if (id == R.id.action_statistics_type_c) {
            return setStatisticsType(Shared.StatisticsType.TypeC);
        }

        // Ids not matched above fall through to here. compassMode starts as OFF, so only the two
        // enable ids change it.
        Compass.Mode compassMode = Compass.Mode.OFF;
        if (id == R.id.action_compass_disable) {
            compassMode = Compass.Mode.OFF;
            // Disabling the compass resets both values on map.i(). 2D mode resets only b.
            map.i().a(0.0);
            map.i().b(0.0f);

        } else if (id == R.id.action_compass_enable_2d) {
            map.i().b(0.0f);
            compassMode = Compass.Mode.C2D;
        } else if (id == R.id.action_compass_enable_3d) {
            compassMode = Compass.Mode.C3D;
        }
        compass.setMode(compassMode);

        // The chosen mode is saved before it takes effect. 3D starts the compass, OFF resets the
        // compass offset, and 2D does neither.
        Preferences.getInstance().setCompassMode(compassMode);
        if (compassMode == Compass.Mode.C3D) {
            startCompass();

        } else if (compassMode == Compass.Mode.OFF) {
            compass.setOffset(0.0f, 0.0f);
        }

        this.refreshTargetState();
        // Every id that reaches this point counts as handled.
        return true;
    }

    // support methods and handlers
    public void getCurrentLocation(boolean option) {
        TrackPoint point = null;
        if (this.tracker != null) {
            point = this.tracker.getLastPoint();
            // The tracker's last point is used only when it came from the "gps" provider.
            // Otherwise the point falls back to resolvePoint, and without any point no dialog
            // opens.
            if (point.getProvider().equals("gps") == false) {
                point = null;
            }
        }
        if (point == null) {
            point = this.resolvePoint((TrackPoint) null, false).getPoint();
        }
        if (point == null) {
            return;
        }
        // This final copy is what the point picker callback captures.
        final TrackPoint selected = point;

        final PointPickerDialog dialog = new PointPickerDialog();
        dialog.setOptions(false, option);
        dialog.setOnPointSelectedListener(new PointPickerDialog.OnPointSelectedListener() {
            @Override
            public void onPointSelected(int index) {
                ActivityMap.this.showTrackPoint(index, selected);
            }
        });
        dialog.open(super.L(), "SelectPoint");
    }

    /**
     * Pairs an adventure list with its items.
     */
    private static class AdventureEntry {
        AdventureList adventure;
        ArrayList<AdventureItem2> items;

        AdventureEntry(AdventureList adventure, ArrayList<AdventureItem2> items) {
            this.adventure = adventure;
            this.items = items;
        }
    }

    /* --- overlay layers listeners */
    private class LayerItemListener implements SignLayer.SignTapListener<SignItem> {
        @Override
        public boolean onLongTap(final int id, final SignItem item) {
            return false;
        }

        @Override
        public boolean onTap(final int id, final SignItem item) {
            // A tap opens the sign and is consumed; a long tap is not.
            ActivityMap.this.openSignActivity(item.getSign());
            return true;
        }
    }

    private class AdventureItemListener implements AdventureItemLayer.PoiTapListener {

        public boolean onAdventureItemClick(final int position, final AdventureItem2 adventure) {
            ActivityMap.this.selectAdventureById(adventure.getId());
            return true;
        }

        @Override
        public boolean onTap(final int position, final Object adventure) {
            // A short tap is never consumed; only a long tap selects the adventure. Items on this
            // layer must be AdventureItem2, or the cast throws.
            return this.ignoreAdventure(position, (AdventureItem2) adventure);
        }

        public boolean ignoreAdventure(final int position, final AdventureItem2 adventure) {
            return false;
        }

        @Override
        public boolean onLongTap(final int position, final Object adventure) {
            return this.onAdventureItemClick(position, (AdventureItem2) adventure);
        }
    }

    private class PathTapListener implements PointLayer.ItemListener {
        @Override
        public boolean onLongTap(final int id, final Object item) {
            // Only a long tap acts, updating the work item from the marker summary. A short tap is
            // not consumed.
            return this.onPathTapped(id, (TrackMarkerItem) item);
        }

        @Override
        public boolean onTap(final int id, final Object item) {
            return this.ignoreTrack(id, (TrackMarkerItem) item);
        }

        public boolean onPathTapped(final int id, final TrackMarkerItem item) {
            ActivityMap.this.updateWorkItem(item.getSummary());
            return true;
        }

        public boolean ignoreTrack(final int id, final TrackMarkerItem item) {
            return false;
        }
    }

    private class ItemClickHandler implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
            ActivityMap.this.onItemSelected(position, id);
        }
    }
    /* --- overlay layers listeners */

    private enum InfoPanel {
        Compass,
        Coordinates,
        Statistics
    }

    private class AdventureOverlayListener2 implements PoiMarkerLayer.PoiListener<AdventurePoint2> {

        @Override
        public boolean onLongTap(final int id, final AdventurePoint2 item) {
            return false;
        }

        @Override
        public boolean onTap(final int id, final AdventurePoint2 item) {
            return false;
        }
    }

    private class AreaOverlayListener implements AreaLayer.AreaListener<AdventurePoint2> {

        @Override
        public boolean onTap(final int id, final AdventurePoint2 item) {
            return false;
        }

        @Override
        public boolean onLongTap(final int id, final AdventurePoint2 item) {
            return false;
        }
    }

    private class AdventureRouteListener implements TrackLayer.TrackListener<AdventurePoint2> {

        @Override
        public boolean onLongTap(final int id, final AdventureItem adventure) {
            return false;
        }

        @Override
        public boolean onTap(final int id, final AdventureItem adventure) {
            // The target menu opens, but the tap is still reported as not consumed.
            ActivityMap.this.showTargetMenu();
            return false;
        }
    }

    // Marker interfaces
    private class AdventureMarkerListener implements AdventureMarkerLayer.MarkerTapListener<AdventureMarker> {
        @Override
        public boolean onAdventureLongTap(int id, AdventureMarker item) {
            return false;
        }

        @Override
        public boolean onAdventureTap(int id, AdventureMarker item) {
            // Marker taps act only while tracking or simulating; otherwise they are left
            // unconsumed. tracker is dereferenced without a null check here.
            if (!ActivityMap.this.tracker.isTracking() && !ActivityMap.this.isSimulating) {
                return false;
            }

            ActivityMap.this.showAdventureStatus(item.getSource(), item.getTarget());
            return true;
        }

        @Override
        public boolean onAreaTap(int id, AdventurePoint2 item) {
            return false;
        }

        @Override
        public boolean onAreaLongTap(int id, AdventurePoint2 item) {
            return false;
        }
    }

    // directions holder
    private static class DirectionIcon {
        public int iconRes = R.drawable.ic_navigation_arrow_0;
        public int labelRes = R.string.label_direction_string_315;
    }

    private class TrackPointHolder {
        private TrackPoint point;
        private boolean flag;

        public TrackPointHolder(TrackPoint point, boolean flag) {
            this.point = point;
            this.flag = flag;
        }

        /**
         * The point may be null; callers check it before use.
         */
        public TrackPoint getPoint() {
            return this.point;
        }

        public boolean isFlagged() {
            return this.flag;
        }
    }
}
