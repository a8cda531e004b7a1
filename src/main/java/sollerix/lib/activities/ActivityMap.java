package sollerix.lib.activities;

import sollerix.lib.AppBase;
import sollerix.lib.AppPlugin;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.controls.AdventureGraph;
import sollerix.lib.controls.ImageDirection;
import sollerix.lib.controls.PathWorksControl;
import sollerix.lib.controls.StateButton;
import sollerix.lib.controls.StatusGpsInfo;
import sollerix.lib.controls.StatusStatistics;
import sollerix.lib.controls.VerticalLine;
import sollerix.lib.controls.contextmenu.ContextMenu;
import sollerix.lib.controls.floatingmenu.FloatingMenu;
import sollerix.lib.controls.popupmenu.PopupMenu;
import sollerix.lib.download.DownloadDialog;
import sollerix.lib.drawer.DrawerMenu;
import sollerix.lib.drawer.DrawerMenuAdapter;
import sollerix.lib.drawer.DrawerMenuItem;
import sollerix.lib.gps.GpsListener;
import sollerix.lib.hooks.ActivityHooks;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventureArea;
import sollerix.lib.maps.data.adventures.AdventureInfo;
import sollerix.lib.maps.data.adventures.AdventureItem;
import sollerix.lib.maps.data.adventures.AdventureList;
import sollerix.lib.maps.data.adventures.AdventureMarker;
import sollerix.lib.maps.data.adventures.AdventureSource;
import sollerix.lib.maps.data.adventures.AdventureWaypoint;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.maps.data.adventures.tasks.AdventureTask;
import sollerix.lib.maps.layers.AdventureInfoLayer;
import sollerix.lib.maps.layers.AdventureItemLayer;
import sollerix.lib.maps.layers.AdventureLayer;
import sollerix.lib.maps.layers.AdventureMarkerLayer;
import sollerix.lib.maps.layers.AreaLayer;
import sollerix.lib.maps.layers.AreaOutlineLayer;
import sollerix.lib.maps.layers.Compass;
import sollerix.lib.maps.layers.CompassLayer;
import sollerix.lib.maps.layers.GestureLayer;
import sollerix.lib.maps.layers.GridLayer;
import sollerix.lib.maps.layers.ImageTileLayer;
import sollerix.lib.maps.layers.LocationLayer;
import sollerix.lib.maps.layers.MapFileLayer;
import sollerix.lib.maps.layers.PoiLayer;
import sollerix.lib.maps.layers.RouteLayer;
import sollerix.lib.maps.layers.SelectionLayer;
import sollerix.lib.maps.layers.SignItem;
import sollerix.lib.maps.layers.SignLayer;
import sollerix.lib.maps.layers.SignMarkerLayer;
import sollerix.lib.maps.layers.SiteLayer;
import sollerix.lib.maps.layers.TrackMarkerItem;
import sollerix.lib.maps.layers.TrackMarkerLayer;
import sollerix.lib.maps.layers.TrackOverlayLayer;
import sollerix.lib.maps.layers.TrackPathLayer;
import sollerix.lib.maps.map.MapRegion;
import sollerix.lib.maps.map.source.TileSource;
import sollerix.lib.maps.providers.GestureHandler;
import sollerix.lib.maps.providers.MapProvider;
import sollerix.lib.maps.providers.OverlayProvider;
import sollerix.lib.settings.Preferences;
import sollerix.lib.signs.SignSelector;
import sollerix.lib.signs.SignStore;
import sollerix.lib.signs.work.WorkItemMarker;
import sollerix.lib.sites.SiteMarker;
import sollerix.lib.tracking.Tracker;
import sollerix.lib.tracking.TrackingDirections;
import sollerix.lib.utils.TimeReceiver;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import java.lang.reflect.Field;
import java.text.NumberFormat;
import java.util.ArrayList;

import org.oscim.android.MapView;
import org.oscim.layers.marker.MarkerSymbol;

public class ActivityMap extends FragmentActivity implements
	org.oscim.map.b.a, org.oscim.map.b.b_2, TrackingCallbacks.DirectionsListener, ActivityHooks.ActivityHookListener, DownloadDialog.DownloadListener, GpsListener, AdventureSource.AdventureEvents, AdventureTask.AdventureTaskListener, GestureHandler, SignStore.SignListener, SignSelector.SignSelectionListener, Tracker.TrackerListener, TimeReceiver.TimeTickListener
{
	/**
	 * Holds the list and its items exactly as passed in; the constructor keeps the references and
	 * copies nothing.
	 */
	private static class AdventureEntry
	{
		AdventureList adventure;
		ArrayList<AdventureInfo> items;

		AdventureEntry(AdventureList adventure, ArrayList<AdventureInfo> items)
		{
			this.adventure = adventure;
			this.items = items;
		}
	}

	private class AdventureMarkerListener implements AdventureMarkerLayer.AdventureListener<AdventureMarker>
	{
		@Override
		public boolean onAdventureTap(int index, AdventureMarker adventure)
		{
			// An adventure marker starts an adventure only while tracking or simulating. Otherwise
			// the tap is reported as unhandled by returning false.
			if( ActivityMap.this.tracker.isTracking() || ActivityMap.this.isSimulating )
			{
				ActivityMap.this.startAdventure(adventure.b(), adventure.c());
				return true;
			}

			return false;
		}

		@Override
		public boolean onAreaTap(int index, AdventureArea area)
		{
			return false;
		}

		@Override
		public boolean onAdventureLongTap(int index, AdventureMarker adventure)
		{
			return false;
		}

		@Override
		public boolean onAreaLongTap(int index, AdventureArea area)
		{
			return false;
		}
	}

	private class AdventureItemListener implements AdventureItemLayer.ItemListener
	{
		/**
		 * A short tap goes through ignoreAdventure and is never handled. Only a long tap selects
		 * the adventure by id.
		 */
		public boolean onAdventureItemClick(int index, AdventureInfo item)
		{
			selectAdventureById(item.b());
			return true;
		}

		@Override
		public boolean onTap(int index, Object item)
		{
			return ignoreAdventure(index, (AdventureInfo)item);
		}

		public boolean ignoreAdventure(int index, AdventureInfo item)
		{
			return false;
		}

		@Override
		public boolean onLongTap(int index, Object item)
		{
			return onAdventureItemClick(index, (AdventureInfo)item);
		}
	}

	private class AdventureOverlayListener implements AreaLayer.AreaListener<AdventureArea>
	{
		@Override
		public boolean onTap(int index, AdventureArea item)
		{
			// Taps on area fills are never handled here.
			return false;
		}

		@Override
		public boolean onLongTap(int index, AdventureArea object)
		{
			return false;
		}
	}

	private class AdventureOverlayListener2 implements AreaOutlineLayer.AreaOutlineListener<AdventureArea>
	{
		@Override
		public boolean onTap(int index, AdventureArea object)
		{
			return false;
		}

		@Override
		public boolean onLongTap(int index, AdventureArea object)
		{
			return false;
		}
	}

	private class AdventureRouteListener implements RouteLayer.RouteListener<AdventureArea>
	{
		@Override
		public boolean onTap(int index, AdventureItem item)
		{
			// Shows the target menu but still returns false, so the tap is reported as unhandled
			// even though it acted.
			showTargetMenu();
			return false;
		}

		@Override
		public boolean onLongTap(int index, AdventureItem item)
		{
			return false;
		}
	}

	private class ItemClickHandler implements android.widget.AdapterView.OnItemClickListener
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int index, long id)
		{
			onItemSelected(index, id);
		}
	}

	private class LayerItemListener implements SignLayer.SignListener<SignItem>
	{
		@Override
		public boolean onTap(int index, SignItem item) {
			// A tap on a sign item selects that sign and is reported as handled.
			onSignSelected(item.b());
			return true;
		}

		@Override
		public boolean onLongTap(int index, SignItem item) {
			return false;
		}
	}

	private class PathTapListener implements TrackMarkerLayer.TrackMarkerListener
	{

		/**
		 * As with adventure items, only a long tap shows the track point; a short tap returns
		 * false.
		 */
		public boolean onPathTapped(int index, TrackMarkerItem marker)
		{
			showTrackPoint(marker.b());
			return true;
		}

		@Override
		public boolean onTap(int index, Object item)
		{
			return ignoreTrack(index, (TrackMarkerItem)item);
		}

		public boolean ignoreTrack(int index, TrackMarkerItem item)
		{
			return false;
		}

		@Override
		public boolean onLongTap(int index, Object item)
		{
			return onPathTapped(index, (TrackMarkerItem)item);
		}

	}

	/**
	 * Defaults used until a direction is computed: the 0 arrow icon with the 315 label.
	 */
	private static class DirectionIcon
	{
		public int iconRes = R.drawable.ic_navigation_arrow_0;
		public int labelRes = R.string.label_direction_string_315;
	}

	private static enum InfoPanel
	{
		Compass,
		Coordinates,
		Statistics
	}

	private static enum MapMode
	{
		None,
		Track,
		AdventureSimulation,
		AdventureTrack
	}

	private class SiteMarkerListener implements SiteLayer.SiteListener<SiteMarker>
	{
		@Override
		public boolean onTap(int index, SiteMarker site)
		{
			// Site markers never handle taps or long taps.
			return false;
		}

		@Override
		public boolean onLongTap(int index, SiteMarker site)
		{
			return false;
		}
	}

	private class SignTapListener implements SignMarkerLayer.SignListener<WorkItemMarker>
	{
		@Override
		public boolean onTap(int index, WorkItemMarker item)
		{
			// A tap on a work item marker selects its sign and is reported as handled; long taps
			// are not.
			onSignSelected(item.b());
			return true;
		}

		@Override
		public boolean onLongTap(int index, WorkItemMarker item)
		{
			return false;
		}
	}

	public static ActivityMap instance = null;
	private static boolean sReady = false;
	private GestureLayer gestureLayer;
	private MapProvider mapProvider;
	private OverlayProvider overlayProvider;
	private RelativeLayout activeLayout;
	private RelativeLayout adventureInfoLayout;
	private RelativeLayout adventureTrackLayout;
	private RelativeLayout speedGraphLayout;
	private RelativeLayout elevationGraphLayout;
	private AdventureGraph speedGraph;
	private AdventureGraph elevationGraph;
	private VerticalLine activeLine;
	private VerticalLine altitudeLine;
	private VerticalLine adventureTrackLine;
	private TextView titleText;
	private ImageView adventureImage;
	private ImageView activityIcon;
	private StateButton trackButton;
	private StateButton loopButton;
	private StateButton expandButton;
	private StateButton adventureButton;
	private StateButton nextButton;
	private StateButton poiButton;
	private RelativeLayout statusPanel;
	private RelativeLayout cardPanel;
	private RelativeLayout sidePanel;
	private StatusGpsInfo gpsStatus;
	private LinearLayout infoLayout;
	private RelativeLayout directionPanel;
	private TextView distanceText;
	private TextView directionText;
	private TextView coordinatesText;
	private ImageDirection directionArrow;
	private ImageDirection directionArrow2;
	private int lastAngle;
	private boolean centeredOnFix;
	private boolean autoCenter;
	private boolean resumePending;
	private boolean isResumed;
	private long lastUpdateTime;
	private long lastViewportTime;
	private long lastTapTime;
	private Rect mapBounds;
	private MarkerSymbol markerSymbol;
	private MarkerSymbol selectedMarkerSymbol;
	private org.oscim.layers.g overlayGroup;
	private AdventureLayer adventureLayer;
	private TrackPathLayer trackLayer;
	private TrackOverlayLayer trackOverlayLayer;
	private GridLayer gridLayer;
	private SelectionLayer selectionLayer;
	private StatusStatistics statisticsStatus;
	private TextView altitudeText;
	private TextView accuracyText;
	private TextView altitudeGainText;
	private TextView altitudeLossText;
	private TextView gpsHintText;
	private boolean showDistance;
	private TextView distanceLabel;
	private TextView avgSpeedLabel;
	private TextView altitudeTrack;
	private TextView lengthLabel;
	private TextView distanceText2;
	private TextView nameLabel;
	private TextView durationText;
	private TextView etaText;
	private TextView durationText2;
	private TextView speedText;
	private TextView maxSpeedText;
	private TextView ascentText;
	private TextView descentText;
	private TextView minAltitudeText;
	private TextView maxAltitudeText;
	private Compass compass;
	private ImageView compassIcon;
	private CompassLayer compassOverlay;
	private LocationLayer locationLayer;
	public ImageView statusImage;
	private String lastSearch;
	private String labelPrefix;
	private boolean chartVisible;
	private PathWorksControl pathControl;
	private Tracker tracker;
	private AdventureSource adventureBuilder;
	private long lastLocationTime;
	private long lastCheckTime;
	private boolean gpsEnabled;
	private AlertDialog alertDialog;
	private MapMenuAdapter menuAdapter;
	private DrawerMenu drawerMenu;
	private DrawerLayout drawerLayout;
	private ListView drawerList;
	private TrackMarkerLayer<org.oscim.layers.marker.c> trackMarkerLayer;
	private AreaLayer<org.oscim.layers.marker.c> areaLayer;
	private RouteLayer<org.oscim.layers.marker.c> routeLayer;
	private AreaOutlineLayer<org.oscim.layers.marker.c> areaOutlineLayer;
	private SignLayer<org.oscim.layers.marker.c> signLayer;
	private SignMarkerLayer<org.oscim.layers.marker.c> signMarkerLayer;
	private AdventureItemLayer<org.oscim.layers.marker.c> adventureItemLayer;
	private AdventureInfoLayer adventureInfoLayer;
	private AdventureMarkerLayer<org.oscim.layers.marker.c> adventureMarkerLayer;
	private PoiLayer<org.oscim.layers.marker.c> poiLayer;
	private long adventureId;
	private Adventure currentAdventure;
	private boolean adventureStarted;
	private boolean isSimulating;
	private org.oscim.layers.tile.vector.labeling.b labelLayer;
	private org.oscim.layers.tile.vector.labeling.b mapFileLabels;
	private org.oscim.layers.tile.b.a tileLayer;
	private ImageTileLayer bitmapLayer;
	private ImageTileLayer overlayBitmapLayer;
	private org.oscim.layers.tile.a.a overlayTileLayer;
	private MapFileLayer mapLayer;
	private NumberFormat numberFormat;
	private boolean initialFixDone;
	private FloatingMenu floatingMenu;
	private boolean mapDownloadPrompted;
	private PopupMenu popupMenu;
	public TextView totalSpeedText;
	private TimeReceiver timeReceiver;
	private MapController mapController;
	private Thread workerThread;
	private boolean mapInteracting;
	private boolean startupChecked;
	private FrameLayout contentFrame;
	private DrawerMenuAdapter drawerAdapter;
	private DrawerMenuItem drawerItem;
	private boolean directionShown;
	private long lastTouchTime;
	private long lastThrottleTime;
	private long throttleDelay;
	private Poi currentPoi;
	private AdventureWaypoint currentWaypoint;
	private boolean isInBackground;
	public TextView totalDistanceText;
	public TextView totalTimeText;
	private AppPlugin appContext;
	private boolean activityVisible;
	private PowerManager.WakeLock wakeLock;
	private TileSource mapConfig;
	private org.oscim.map.b map;
	private MapView mapView;
	private MapMode mapMode = MapMode.None;
	private Shared.StatisticsType statisticsType = Shared.StatisticsType.TypeA;
	private boolean showStatus = true;
	private final long updateInterval;
	private boolean adventuresLoaded;
	private LayerItemListener layerListener;
	private SignTapListener signListener;
	private AdventureOverlayListener overlayListener;
	private AdventureRouteListener routeMarkerListener;
	private AdventureOverlayListener2 poiListener2;
	private PathTapListener pathListener;
	private AdventureItemListener itemListener;
	private SiteMarkerListener siteListener;
	private AdventureMarkerListener adventureListener;
	private Shared.CoordinatesType coordinatesType;
	private boolean coordinatesSwitched;
	private final Handler hideHandler;
	private final Runnable hideRunnable;
	private final Handler handler;
	private final Runnable hideRunnable2;
	private TrackingDirections.TrackingTypeEnum trackingType;
	private final Handler gpsHintHandler;
	private final Runnable gpsHintRunnable;
	private final Handler hintHandler;
	private final Runnable hideImageRunnable;
	private final Handler poiHandler;
	private final Runnable hidePoiRunnable;
	private final Handler refreshHandler;
	private final Runnable refreshRunnable;
	private boolean animating;
	private int retryCount;
	private int maxRetryCount;
	private final int maxAttempts;
	private final long refreshDelay;

	public ActivityMap()
	{
		updateInterval = 10L;

		adventuresLoaded = false;
		layerListener = new LayerItemListener();
		signListener = new SignTapListener();
		overlayListener = new AdventureOverlayListener();
		routeMarkerListener = new AdventureRouteListener();
		poiListener2 = new AdventureOverlayListener2();
		pathListener = new PathTapListener();
		itemListener = new AdventureItemListener();
		siteListener = new SiteMarkerListener();
		adventureListener = new AdventureMarkerListener();

		// Coordinates start in DMM and statistics in TypeA until the user picks otherwise from the
		// popup menus.
		coordinatesType = Shared.CoordinatesType.DMM;
		coordinatesSwitched = false;

		// A Handler created without a Looper binds to the constructing thread's Looper. Each
		// runnable also wraps its view changes in runOnUiThread, keeping them on the UI thread.
		hideHandler = new Handler();
		hideRunnable = new Runnable()
		{
			public void run()
			{
				ActivityMap.this.runOnUiThread(new Runnable()
				{
					public void run()
					{
						ActivityMap.this.infoLayout.setVisibility(LinearLayout.INVISIBLE);
					}
				});
			}
		};

		handler = new Handler();
		// Ends the temporary direction display. It clears directionShown, shows the second arrow
		// and the coordinates in place of the first arrow and direction text.
		hideRunnable2 = new Runnable()
		{
			public void run()
			{
				ActivityMap.this.runOnUiThread(new Runnable()
				{
					public void run()
					{
						ActivityMap.this.directionShown = false;
						ActivityMap.this.directionArrow.setVisibility(ImageView.INVISIBLE);
						ActivityMap.this.directionArrow2.setVisibility(ImageView.VISIBLE);
						ActivityMap.this.directionText.setVisibility(TextView.INVISIBLE);
						ActivityMap.this.coordinatesText.setVisibility(TextView.VISIBLE);
					}
				});
			}
		};

		// Tracking starts in the Stopped state.
		trackingType = TrackingDirections.TrackingTypeEnum.Stopped;

		gpsHintHandler = new Handler();
		gpsHintRunnable = new Runnable()
		{
			public void run()
			{
				ActivityMap.this.runOnUiThread(new Runnable()
				{
					public void run()
					{
						ActivityMap.this.gpsHintText.setVisibility(TextView.GONE);
					}
				});
			}
		};

		hintHandler = new Handler();
		// Hiding the adventure button also clears currentWaypoint, so a waypoint stays current
		// only while its button is visible.
		hideImageRunnable = new Runnable()
		{

			public void run()
			{
				runOnUiThread(new Runnable()
				{

					public void run()
					{
						adventureButton.setVisibility(StateButton.GONE);
						currentWaypoint = null;
					}
				});
			}

		};

		poiHandler = new Handler();
		// Hiding the next and POI buttons also clears currentPoi, so the two stay consistent.
		hidePoiRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				ActivityMap.this.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						nextButton.setVisibility(StateButton.GONE);
						poiButton.setVisibility(StateButton.GONE);
						currentPoi = null;
					}
				});
			}
		};

		refreshHandler = new Handler();
		// Posting this runnable triggers downloadAdventures on the UI thread.
		refreshRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				ActivityMap.this.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						downloadAdventures();
					}
				});
			}
		};

		animating = false;
		// The retry counter starts at zero against a limit of one, with two attempts allowed.
		retryCount = 0;
		maxRetryCount = 1;
		maxAttempts = 2;
		refreshDelay = 100L;
	}

	/**
	 * Both static helpers do nothing while no activity instance is registered.
	 */
	public static void refreshSignLayerOnInstance()
  {
    if (instance != null)
      instance.refreshSignLayer();
  }

	public static void vibrateAlertOnInstance()
  {
    if (instance != null)
      instance.vibrateAlert();
  }

	// Makes the overflow menu show even on devices with a hardware menu key.
	private void disablePermanentMenuKey()
  {
    try
    {
      ViewConfiguration config = ViewConfiguration.get(this);
      Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
      if (menuKeyField != null)
      {
        menuKeyField.setAccessible(true);
        menuKeyField.setBoolean(config, false);
      }
    }
    catch (Exception localException)
    {
    }
  }

	private void initPopupMenu()
  {
    this.popupMenu = ((PopupMenu)super.findViewById(R.id.popupLeft));
    this.popupMenu.setButtonMenu((StateButton)super.findViewById(R.id.btnLeftMenu));
    this.popupMenu.addItem(R.id.action_location_lock_on, R.drawable.ic_popup_btn_location_on, R.string.action_location_lock_on);
    this.popupMenu.addItem(R.id.action_location_lock_off, R.drawable.ic_popup_btn_location_off, R.string.action_location_lock_off);
    View view = this.popupMenu.addCustomItem(R.id.action_coordinates_type, R.drawable.ic_popup_btn_coordinates, R.string.label_settings_position, true);
    // Each custom item is tagged with the info panel it configures. Its click opens the matching
    // check-list menu instead of going through onPopupMenuItemSelected.
    view.setTag(InfoPanel.Coordinates);
    view.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        ActivityMap.this.showCoordinatesMenu();
      }
    });
    view = this.popupMenu.addCustomItem(R.id.action_statistics_type, R.drawable.ic_popup_btn_statistics_type, R.string.action_statistics_type, true);
    view.setTag(InfoPanel.Statistics);
    view.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        ActivityMap.this.showStatisticsMenu();
      }
    });
    this.popupMenu.addItem(R.id.action_navigation_show_status_on, R.drawable.ic_popup_btn_statistics_on, R.string.action_navigation_show_status_on);
    this.popupMenu.addItem(R.id.action_navigation_show_status_off, R.drawable.ic_popup_btn_statistics_off, R.string.action_navigation_show_status_off);
    // Opening the popup collapses the floating menu so the two are not expanded at the same time.
    this.popupMenu.setOnClickListener(new PopupMenu.OnMenuClickListener()
    {
      public void onMenuOpened()
      {
        ActivityMap.this.floatingMenu.collapse();
      }

      public void onMenuItemClick(int itemId)
      {
        ActivityMap.this.onPopupMenuItemSelected(itemId);
      }
    });
    // Applied once here so item visibility matches the current tracking, lock and status state as
    // soon as the menu is built.
    updatePopupMenuState();
  }

	/**
	 * The tracking test treats a null tracker as not tracking. The location-lock pair shows only
	 * when not tracking, and the status pair only while tracking; while simulating, all four items
	 * are hidden. Within each pair, exactly one item is visible. For example, tracking with
	 * showStatus true and no simulation leaves only show_status_off visible.
	 */
	private void updatePopupMenuState()
  {
    // Reads 1 while tracking, 0 otherwise.
    int i = tracker == null || !tracker.isTracking() ? 0 : 1;
    this.popupMenu.setItemVisible(R.id.action_location_lock_on, (!centeredOnFix) && (i == 0) && (!isSimulating));
    this.popupMenu.setItemVisible(R.id.action_location_lock_off, (centeredOnFix) && (i == 0) && (!isSimulating));
    this.popupMenu.setItemVisible(R.id.action_navigation_show_status_on, (!showStatus) && (i != 0) && (!isSimulating));
    this.popupMenu.setItemVisible(R.id.action_navigation_show_status_off, (showStatus) && (i != 0) && (!isSimulating));
  }

	private void startFirstRun()
  {
    handleFirstRun();
  }

	/**
	 * The adventuresLoaded flag makes this run at most once per activity instance. The startup
	 * drawer and overlay open only while the preference is still false. The preference is set
	 * first, so the startup menu is not shown again once stored.
	 */
	private void handleFirstRun()
	{
    if(!adventuresLoaded)
    {
			adventuresLoaded = true;

			if(!Preferences.getInstance().isShowStartUpMenu())
			{
				Preferences.getInstance().setShowStartUpMenu(true);
				drawerLayout.h(contentFrame);
				setOverlayVisible(0, true);
			}
    }
  }

	private void updateMapBounds()
	{
		mapBounds = computeSystemInsets();
	}

	private void openAdventureDialog()
	{
		closeMenus();

		// An adventureId of 0 means no adventure is selected, so neither the dialog nor the
		// details screen opens.
		if(adventureId != 0L)
		{
			AdventureDialog dlg = new AdventureDialog();
			dlg.setAdventure(new Adventure(adventureId), false, true);
			dlg.show(super.getFragmentManager(), "Adventure");
		}
	}

	private void openAdventureDetails()
	{
		closeMenus();

		if(adventureId != 0L)
		{
			Intent intent = new Intent(this, ActivityAdventureDetails.class);
			intent.putExtra("adventure_id", adventureId);
			// The result comes back through onActivityResult with request code 1002, so the
			// handler there must use the same number.
			super.startActivityForResult(intent, 1002);
		}
	}

	/**
	 * Does nothing when no adventure is selected. The loop button's checked state is updated
	 * together with the flag so the two stay in step.
	 */
	private void toggleAdventureStarted()
	{
		if(adventureId != 0L)
		{
			adventureStarted = !adventureStarted;
			loopButton.setChecked(adventureStarted);
		}
	}

	private synchronized void resetPending()
	{
	}

	/**
	 * The disable item is offered when the compass is on, or when either map value checked here is
	 * non-zero. Each enable item is hidden only when that mode is already active, so with the
	 * compass off both 2D and 3D are offered.
	 */
	private void showCompassMenu()
  {
    ContextMenu contextMenu = new ContextMenu();
    contextMenu.setOwner(this);
    Compass.Mode mode = compass.getMode();
    if ((mode != Compass.Mode.OFF) || (this.map.h().a() != 0.0F) || (this.map.h().b() > 0.0F))
      contextMenu.addItem(R.id.action_compass_disable, R.drawable.ic_menu_compass_normal, R.string.label_compass_disable);
    if (mode != Compass.Mode.C2D)
      contextMenu.addItem(R.id.action_compass_enable_2d, R.drawable.ic_menu_compass_2d, R.string.label_compass_enable_2d);
    if (mode != Compass.Mode.C3D)
      contextMenu.addItem(R.id.action_compass_enable_3d, R.drawable.ic_menu_compass_3d, R.string.label_compass_enable_3d);
    contextMenu.setOnItemClickListener(new ContextMenu.OnItemClickListener()
    {
      public void onItemClick(int result, ContextMenu.CheckState value)
      {
        ActivityMap.this.onMenuItem(result);
      }
    });
    contextMenu.show(super.getFragmentManager(), "CompasContextMenu");
  }

	private void showStatisticsMenu()
  {
    closeMenus();

    ContextMenu contextMenu = new ContextMenu();
    contextMenu.setOwner(this);
    // Exactly one statistics type is checked, reflecting the current field. The choice is applied
    // in onMenuItem, not here.
    contextMenu.addCheckItem(R.id.action_statistics_type_a, 0, R.string.action_statistics_type_a, this.statisticsType == Shared.StatisticsType.TypeA ? ContextMenu.CheckState.True : ContextMenu.CheckState.False);
    contextMenu.addCheckItem(R.id.action_statistics_type_b, 0, R.string.action_statistics_type_b, this.statisticsType == Shared.StatisticsType.TypeB ? ContextMenu.CheckState.True : ContextMenu.CheckState.False);
    contextMenu.setOnItemClickListener(new ContextMenu.OnItemClickListener()
    {
      public void onItemClick(int result, ContextMenu.CheckState value)
      {
        ActivityMap.this.onMenuItem(result);
      }
    });
    contextMenu.show(super.getFragmentManager(), "Statistics");
  }

	private void showCoordinatesMenu()
  {
    closeMenus();

    ContextMenu contextMenu = new ContextMenu();
    contextMenu.setOwner(this);
    // The current coordinates type is shown checked. UTM is always added last, after the optional
    // EGSA entry.
    contextMenu.addCheckItem(R.id.action_coordinates_type_dd, 0, R.string.label_settings_position_info_dd, this.coordinatesType == Shared.CoordinatesType.DD ? ContextMenu.CheckState.True : ContextMenu.CheckState.False);
    contextMenu.addCheckItem(R.id.action_coordinates_type_dmm, 0, R.string.label_settings_position_info_dmm, this.coordinatesType == Shared.CoordinatesType.DMM ? ContextMenu.CheckState.True : ContextMenu.CheckState.False);
    contextMenu.addCheckItem(R.id.action_coordinates_type_dms, 0, R.string.label_settings_position_info_dms, this.coordinatesType == Shared.CoordinatesType.DMS ? ContextMenu.CheckState.True : ContextMenu.CheckState.False);
    MapRegion[] arrayOfMapRegion = AppBase.getInstance().getMapRegions();
    // EGSA is added only when Greece is among the configured regions. The break keeps it to a
    // single entry even if the region appears more than once.
    for (MapRegion mapRegion : arrayOfMapRegion)
    {
      if (mapRegion == MapRegion.Greece)
      {
        contextMenu.addCheckItem(R.id.action_coordinates_type_egsa, 0, R.string.label_settings_position_info_egsa, this.coordinatesType == Shared.CoordinatesType.EGSA ? ContextMenu.CheckState.True : ContextMenu.CheckState.False);
        break;
      }
    }
    contextMenu.addCheckItem(R.id.action_coordinates_type_utm, 0, R.string.label_settings_position_info_utm, this.coordinatesType == Shared.CoordinatesType.UTM ? ContextMenu.CheckState.True : ContextMenu.CheckState.False);
    contextMenu.setOnItemClickListener(new ContextMenu.OnItemClickListener()
    {
      public void onItemClick(int result, ContextMenu.CheckState value)
      {
        ActivityMap.this.onMenuItem(result);
      }
    });
    contextMenu.show(super.getFragmentManager(), "Statistics");
  }

	/**
	 * The gesture layer is removed from the map's layer list before its listener is cleared and it
	 * is released. Every other layer field is nulled right after removal, so later code sees it as
	 * gone.
	 */
	private void clearLayers()
  {
    if (gestureLayer != null)
    {
    	map.j().remove(gestureLayer);

      gestureLayer.setListener((GestureHandler) null);
      gestureLayer.d_();
      gestureLayer = null;
      // This is only a request; the VM may ignore it.
      System.gc();
    }
    removeLayer(overlayGroup);
    overlayGroup = null;
    removeLayer(overlayTileLayer);
    overlayTileLayer = null;
    removeLayer(overlayBitmapLayer);
    overlayBitmapLayer = null;
    removeLayer(mapFileLabels);
    mapFileLabels = null;
    removeLayer(bitmapLayer);
    bitmapLayer = null;
    removeLayer(mapLayer);
    mapLayer = null;
    removeLayer(tileLayer);
    tileLayer = null;
    removeLayer(labelLayer);
    labelLayer = null;
  }
}
