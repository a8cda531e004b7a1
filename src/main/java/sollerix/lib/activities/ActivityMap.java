/*
 * Drives the app's main map screen: it builds the base and overlay layers of the map, shows
 * adventures, POIs, waypoints, tracks and signs on them, and runs recording, adventure tracking
 * and adventure simulation. Tracker callbacks (onLocationReceived, onPointUpdated,
 * onTrackingDataUpdated, onDirections) feed updateLocation, createTrackMarkerAt and
 * updateTrackDisplay, which fill the status rows and may re-centre the map. An AdventureSource
 * feeds the simulation through onAdventureLoaded and onAdventureItemSelected. Drawer, floating,
 * popup and options menus end in handleMenuAction or onMenuItem. These paths share fields such as
 * adventureId, mapMode, adventureStarted, isSimulating and autoCenter, and the static instance
 * lets other screens reach the live activity.
 */
package sollerix.lib.activities;

import sollerix.lib.AppBase;
import sollerix.lib.maps.map.VectorMapLayer;
import sollerix.lib.maps.map.VectorMapSource;
import sollerix.lib.DebugConfig;
import sollerix.lib.database.HtmlPoi;
import sollerix.lib.gps.GpsManager;
import sollerix.lib.maps.layers.MapGestureLayer;
import sollerix.lib.tracking.WaypointIcons;
import android.content.pm.PackageManager;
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
import sollerix.lib.gps.GpsListener;
import sollerix.lib.hooks.ActivityHooks;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventureInfo;
import sollerix.lib.maps.data.adventures.AdventureItem;
import sollerix.lib.maps.data.adventures.AdventureList;
import sollerix.lib.maps.data.adventures.AdventureMarker;
import sollerix.lib.maps.data.adventures.AdventureSource;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.maps.layers.AdventureInfoLayer;
import sollerix.lib.maps.layers.AdventureItemLayer;
import sollerix.lib.maps.layers.AdventureLayer;
import sollerix.lib.maps.layers.AdventureMarkerLayer;
import sollerix.lib.maps.layers.Compass;
import sollerix.lib.maps.layers.CompassLayer;
import sollerix.lib.maps.layers.GestureLayer;
import sollerix.lib.maps.layers.LocationLayer;
import sollerix.lib.maps.layers.PoiLayer;
import sollerix.lib.maps.layers.RouteLayer;
import sollerix.lib.maps.layers.SelectionLayer;
import sollerix.lib.maps.layers.SignItem;
import sollerix.lib.maps.layers.SignLayer;
import sollerix.lib.maps.layers.SignMarkerLayer;
import sollerix.lib.maps.layers.SiteLayer;
import sollerix.lib.maps.layers.TrackMarkerItem;
import sollerix.lib.maps.layers.TrackOverlayLayer;
import sollerix.lib.maps.map.MapRegion;
import sollerix.lib.maps.map.source.TileSource;
import sollerix.lib.maps.providers.GestureHandler;
import sollerix.lib.settings.Preferences;
import sollerix.lib.signs.work.WorkItemMarker;
import sollerix.lib.sites.SiteMarker;
import sollerix.lib.tracking.Tracker;
import sollerix.lib.tracking.TrackingDirections;
import sollerix.lib.tracking.TrackingEvents;
import sollerix.lib.utils.TimeReceiver;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.WindowManager;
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
import sollerix.lib.download.GeoBounds;
import sollerix.lib.exchange.ExchangeFormat;
import sollerix.lib.maps.data.adventures.PoiMarker;
import sollerix.lib.maps.data.adventures.tasks.AdventureTasks;
import sollerix.lib.maps.layers.MarkerLayer;
import sollerix.lib.maps.layers.PoiMarkerLayer;
import sollerix.lib.maps.layers.SvgBitmap;
import sollerix.lib.maps.layers.LiveTrackLayer;
import sollerix.lib.signs.work.WorkDistanceTracker;
import sollerix.lib.signs.work.WorkItem;
import sollerix.lib.signs.work.WorkItemType1;
import sollerix.lib.tracking.TrackList;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.WaypointList;
import sollerix.lib.utils.RingtoneUtils;
import android.Manifest;
import android.content.Context;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.view.Display;
import java.io.File;
import sollerix.lib.drawer.DrawerToggle;
import sollerix.lib.drawer.DrawerToggleLegacy;
import sollerix.lib.drawer.DrawerToggleModern;
import sollerix.lib.files.Storage;
import sollerix.lib.gps.CoordinateConverter;
import sollerix.lib.gps.CoordinateFormat;
import sollerix.lib.gps.UtmFormat;
import sollerix.lib.maps.data.adventures.AdventureStep;
import sollerix.lib.maps.layers.ItemMarkerLayer;
import sollerix.lib.maps.layers.TrackLayer;
import sollerix.lib.routing.Route;
import sollerix.lib.signs.ActivitySign;
import sollerix.lib.signs.Sign;
import sollerix.lib.signs.work.ActivityWorkItem;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.TrackingData;
import sollerix.lib.tracking.TrailSigns;
import sollerix.lib.tracking.Waypoint;
import sollerix.lib.utils.ResourceUtils;
import android.app.ActionBar;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import sollerix.lib.drawer.DrawerActionItem;
import sollerix.lib.drawer.DrawerAdapter;
import sollerix.lib.drawer.DrawerHeaderItem;
import sollerix.lib.drawer.DrawerItem;
import sollerix.lib.drawer.DrawerOption;
import sollerix.lib.drawer.DrawerOptions;
import sollerix.lib.drawer.DrawerOptionsAdapter;
import sollerix.lib.drawer.DrawerSelectorItem;
import sollerix.lib.maps.data.adventures.AdventureRecord;
import sollerix.lib.maps.providers.MapBubble;
import sollerix.lib.tracking.TrackingActivity;
import java.util.Iterator;
import sollerix.lib.MapSelection;
import sollerix.lib.SplashScreen;
import sollerix.lib.StartupScreen;
import sollerix.lib.download.DownloadType;
import sollerix.lib.settings.ActivityPreference;
import sollerix.lib.signs.PointTypeDialog;
import android.telephony.TelephonyManager;
import java.util.Locale;
import org.oscim.android.canvas.AndroidGraphics;
import sollerix.lib.database.DatabaseManager;
import sollerix.lib.exchange.ImportDialog;
import sollerix.lib.maps.layers.FilteredVectorLayer;
import sollerix.lib.maps.map.MapCatalog;
import sollerix.lib.maps.providers.FileTileProvider;
import sollerix.lib.signs.ProjectDialog;
import sollerix.lib.signs.SignTypeDialog;
import sollerix.lib.signs.Work;
import sollerix.lib.tracking.TrackType;
import android.database.sqlite.SQLiteDatabase;
import java.util.Calendar;
import sollerix.lib.download.DownloadStatus;
import sollerix.lib.download.MapLoader;
import sollerix.lib.gps.GpsEventListener;
import sollerix.lib.gps.GpsStatus;
import sollerix.lib.maps.data.adventures.PoiArea;
import sollerix.lib.utils.DialogUtils;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.database.Cursor;
import android.location.LocationManager;
import android.view.LayoutInflater;
import java.util.Timer;
import java.util.TimerTask;
import org.oscim.map.Layers;
import sollerix.lib.download.TileDownloadService;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.text.TextUtils;
import sollerix.lib.signs.PointPickerDialog;
import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.view.MenuItem;
import sollerix.lib.about.ActivityAbout;
import sollerix.lib.help.HelpLauncher;
import sollerix.lib.signs.ActivitySigns;
import sollerix.lib.tracking.TrackingService;
import android.content.ComponentCallbacks2;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Besides the app's own listener interfaces, it implements two nested interfaces of
 * org.oscim.map.b, whose callbacks are the two a(...) overloads near the end. initLayers registers
 * the activity through map.k and map.l_2. releaseMap removes it through the same fields before it
 * releases the map objects.
 */
public class ActivityMap extends FragmentActivity implements
	org.oscim.map.b.a, org.oscim.map.b.b_2, TrackingCallbacks.DirectionsListener, ActivityHooks.ActivityHookListener, DownloadDialog.DownloadListener, GpsListener, AdventureSource.AdventureEvents, Adventure.UpdateListener, GestureHandler, ProjectDialog.SignSelectionListener, Tracker.TrackerListener, TimeReceiver.TimeTickListener, TrackingEvents.TrackingListener
{
	/**
	 * Carries one AdventureLoader result from the worker thread to the handler. It holds the
	 * loaded list and the marker items built from it, in the same order, so showAdventureSelection
	 * can add the markers without walking the list again.
	 */
	private static class AdventureEntry
	{
		AdventureList adventure;
		ArrayList<AdventureItem> items;

		AdventureEntry(AdventureList adventure, ArrayList<AdventureItem> items)
		{
			this.adventure = adventure;
			this.items = items;
		}
	}

    /**
     * Listener of tapLayer, the start and end flag layer that showAdventure2 builds for the shown
     * adventure. Only a plain tap on an adventure flag can be reported as handled; the other three
     * callbacks return false.
     */
    private class AdventureMarkerListener implements MarkerLayer.MarkerTapListener<AdventureMarker> {

        @Override
        public boolean onAdventureTap(int index, AdventureMarker item) {
            boolean handled = false;
            // The flags react only during a recording or a simulation. The flag's adventure id and
            // point id go to showAdventureStatus, which shows the navigation arrow and text for a
            // few seconds.
            if ((tracker.isTracking() || isSimulating)) {
                showAdventureStatus(item.getAdventureId(), item.getPointId());
                handled = true;
            }
            return handled;
        }

        @Override
        public boolean onAreaTap(int index, PoiMarker item) {
            return false;
        }

        @Override
        public boolean onAdventureLongTap(int index, AdventureMarker item) {
            return false;
        }

        @Override
        public boolean onAreaLongTap(int index, PoiMarker item) {
            return false;
        }        
    }

    /**
     * Listener of adventureItemLayer, which holds one marker per loaded adventure. A short tap is
     * left unhandled and a long press selects the adventure.
     */
    private class AdventureItemListener implements AdventureItemLayer.ItemListener {
        @Override
        public boolean onTap(int index, Object layerItem) {
            return ignoreAdventure(index, (AdventureItem) layerItem);
        }

        @Override
        public boolean onLongPress(int index, Object item) {
            return onAdventureItemClick(index, (AdventureItem) item);
        }

        public boolean ignoreAdventure(int event, AdventureItem adventure) {
            return false;
        }

        /**
         * onAdventureChanged does nothing while an adventure is started or simulated. For an
         * adventure that is not downloaded yet, it only records the id. true is returned in every
         * case.
         */
        public boolean onAdventureItemClick(int event, AdventureItem adventure) {
            ActivityMap.this.onAdventureChanged(adventure.getAdventure());
            return true;
        }
    }

    /**
     * Passed to markerLayer, the layer that showPoiAt adds labelled POIs to. Both callbacks return
     * false.
     */
    private class AdventureOverlayListener implements PoiLayer.PoiListener<PoiMarker> {
        @Override
        public boolean onTap(int event, PoiMarker layerItem) {
            return false;
        }

        @Override
        public boolean onLongPress(int event, PoiMarker layerItem) {
            return false;
        }
    }

    /**
     * Passed to poiLayer, whose markers setPoiLayerEnabled fills and clears. Both callbacks return
     * false.
     */
    private class PoiMarkerListener implements PoiMarkerLayer.PoiListener<PoiMarker> {
        @Override
        public boolean onTap(int index, PoiMarker item) {
            return false;
        }

        @Override
        public boolean onLongPress(int index, PoiMarker item) {
            return false;
        }
    }

    /**
     * Listener of trackPointLayer, which holds the target point set by a long press. A tap on the
     * target offers to delete it, yet false is still returned after the menu opens.
     */
    private class AdventureRouteListener implements TrackLayer.TrackListener<PoiMarker> {
        @Override
        public boolean onTap(int index, AdventureItem item) {
            showTargetMenu();
            return false;
        }

        @Override
        public boolean onLongPress(int index, AdventureItem item) {
            return false;
        }
    }

	/**
	 * Receives clicks on the drawer list. The row id, not the row position, becomes the menu
	 * action id.
	 */
	private class ItemClickHandler implements android.widget.AdapterView.OnItemClickListener
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int index, long id)
		{
			onItemSelected(index, id);
		}
	}

	/**
	 * Listener of overlayLayer, the sign layer that initLayers creates whenever the app supports
	 * signs.
	 */
	private class LayerItemListener implements SignLayer.SignListener<SignItem>
	{
		@Override
		public boolean onTap(int index, SignItem item) {
			// A tap on a sign item opens that sign and is reported as handled.
			openSignActivity(item.getSign());
			return true;
		}

		@Override
		public boolean onLongPress(int index, SignItem item) {
			return false;
		}
	}

	/**
	 * Listener of pointLayer, which holds the saved waypoints as TrackMarkerItem objects.
	 */
	private class PathTapListener implements ItemMarkerLayer.ItemListener
	{

		/**
		 * As with adventure items, only a long tap opens the waypoint's dialog; a short tap
		 * returns false.
		 */
		public boolean onPathTapped(int index, TrackMarkerItem marker)
		{
			// getSummary supplies the Waypoint that showPointDialog(Waypoint) opens for editing.
			showPointDialog(marker.getSummary());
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
		public boolean onLongPress(int index, Object item)
		{
			return onPathTapped(index, (TrackMarkerItem)item);
		}

	}

	/**
	 * Result of directionFor: an arrow drawable and a direction text. Every branch of directionFor
	 * overwrites both defaults.
	 */
	private static class DirectionIcon
	{
		public int iconRes = R.drawable.ic_navigation_arrow_0;
		public int labelRes = R.string.label_direction_string_315;
	}

	/**
	 * Used only as view tags, on the compass view and on the two custom popup entries.
	 */
	private static enum InfoPanel
	{
		Compass,
		Coordinates,
		Statistics
	}

	/**
	 * Read by setMapMode, which shows the matching bottom panel and rebinds the shared text fields
	 * to that panel's labels. Track is a recording without an adventure, AdventureTrack a
	 * recording along one, and AdventureSimulation the panel of a shown or simulated adventure.
	 */
	private static enum MapMode
	{
		None,
		Track,
		AdventureSimulation,
		AdventureTrack
	}

	/**
	 * Passed to the SiteLayer built in initLayers; both callbacks return false.
	 */
	private class SiteMarkerListener implements SiteLayer.SiteListener<SiteMarker>
	{
		@Override
		public boolean onTap(int index, SiteMarker site)
		{
			return false;
		}

		@Override
		public boolean onLongPress(int index, SiteMarker site)
		{
			return false;
		}
	}

	/**
	 * Listener of signLayer, which exists only for the Simple sign type.
	 */
	private class SignTapListener implements SignMarkerLayer.SignListener<WorkItemMarker>
	{
		@Override
		public boolean onTap(int index, WorkItemMarker item)
		{
			// A tap on a work item marker opens the work item and is reported as handled; long
			// taps are not.
			openWorkItem(item.getItem());
			return true;
		}

		@Override
		public boolean onLongPress(int index, WorkItemMarker item)
		{
			return false;
		}
	}

    /**
     * What createTrackMarkerAt returns: the point whose coordinates were shown, and whether the
     * tracked position was used because it lay within 20 pixels of the map centre. updateLocation
     * does not re-centre when the flag is set, since the map already shows that point.
     */
    private class TrackPointHolder {
        private TrackPoint point;
        private boolean flag;

        public TrackPointHolder(TrackPoint point, boolean flag) {
            this.point = point;
            this.flag = flag;
        }

        public TrackPoint getPoint() {
            return point;
        }

        public boolean isFlagged() {
            return flag;
        }
    }

	// Builds the adventure markers on a worker thread and hands them back to the activity through the handler.
	private static class AdventureLoader implements Runnable {
		/**
		 * Each startLoading call makes a fresh one-thread executor, and run shuts it down once the
		 * result is posted.
		 */
		private ExecutorService executor;
		/**
		 * Static, so the static handler reaches the activity that built the latest loader.
		 * releaseMap clears it when it still points at the released activity, and the handler then
		 * drops any late result.
		 */
		private static ActivityMap owner;

		/**
		 * Initialised when the class is first used, in refreshLayers. new Handler() binds to the
		 * looper of the thread that runs this initialiser, and handleMessage runs there.
		 */
		private static Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// A result that arrives after releaseMap has cleared owner or map is discarded, so
				// no layer of a released map is touched.
				if (owner != null && owner.map != null) {
					owner.showAdventureSelection((AdventureEntry) msg.obj);
				}
			}
		};

		/**
		 * Overwrites the static owner, so the newest activity receives every result from now on.
		 */
		AdventureLoader(ActivityMap activity) {
			owner = activity;
		}

		/**
		 * The load runs off the calling thread; the markers reach the map only through the
		 * handler.
		 */
		private void startLoading() {
			executor = Executors.newFixedThreadPool(1);
			executor.execute(this);
		}

		@Override
		public void run() {
			Preferences preferences = Preferences.getInstance();
			AdventureList items = new AdventureList().load(preferences.getSelectedTypes());
			ArrayList<AdventureItem> images = new ArrayList<>();
			for (Adventure adventure : items) {
				AdventureItem item = new AdventureItem(adventure);
				item.setSymbol(SvgBitmap.createMarkerSymbol(adventure, SvgBitmap.ViewType.Map));
				images.add(item);
			}

			// handleMessage does not read the what code -1; only the AdventureEntry in obj
			// matters.
			Message message = handler.obtainMessage(-1, new AdventureEntry(items, images));
			handler.sendMessage(message);

			// Shutting down after the message is queued lets the thread end; the next
			// refreshLayers creates a new executor.
			executor.shutdown();
			executor = null;
		}
	}

	/**
	 * Set in onCreate and cleared in releaseMap. The static helpers check it for null before they
	 * forward to the live activity.
	 */
	public static ActivityMap instance = null;
	/**
	 * Static. Once stopTimeReceiver(true) sets it, registerTimeReceiver stops registering, and
	 * nothing in this class sets it back to false.
	 */
	private static boolean sReady = false;
	private GestureLayer gestureLayer;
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
	private StateButton poiImageView;
	private StateButton poiBitmapView;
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
	/**
	 * startEmulation sets it to 16, or 17 for activity ids 31 to 69. centerOnPosition and
	 * selectAdventureItemAt use it as the lower bound for the position's d() value.
	 */
	private int lastAngle;
	/**
	 * True once the map has a centre of its own: a stored position, a stored boundary, a shown
	 * adventure, a downloaded extent or the first fix. While it is false, onLocationReceived jumps
	 * to the fix and showAdventureSelection frames the loaded adventures.
	 */
	private boolean centeredOnFix;
	/**
	 * The location lock. updateLocation moves the map to a fix only while it is set.
	 * setSimulating, onPointAdded and onTrackingDataUpdated change it.
	 */
	private boolean autoCenter;
	private boolean resumePending;
	/**
	 * Set by createTrackMarkerAt. It is true when the map is not rotated, the centre is not on the
	 * tracked point and the compass is not in 3D mode, and it decides whether the centre cross
	 * shows.
	 */
	private boolean isResumed;
	private long lastUpdateTime;
	private long lastViewportTime;
	/**
	 * Together with lastTouchTime, holds the adventure id and point id of the last status shown by
	 * showAdventureStatusTimed, so repeats of the same pair are skipped.
	 */
	private long lastTapTime;
	private Rect mapBounds;
	private MarkerSymbol markerSymbol;
	private MarkerSymbol selectedMarkerSymbol;
	private org.oscim.layers.g overlayGroup;
	private AdventureLayer adventureLayer;
	private LiveTrackLayer liveTrackLayer;
	private TrackOverlayLayer trackOverlayLayer;
	private org.oscim.layers.g gridLayer;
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
	private LocationLayer directionsLayer;
	public ImageView statusImage;
	private String lastSearch;
	private String labelPrefix;
	private boolean chartVisible;
	private PathWorksControl pathControl;
	private Tracker tracker;
	private AdventureSource adventureSource;
	/**
	 * In seconds, set on a motion event with code 2. The first fix counts as handled only after
	 * more than 10 s have passed since then.
	 */
	private long lastLocationTime;
	/**
	 * Holds the id of an adventure that was chosen before it was downloaded; 0 means none.
	 * onAdventureUpdated opens it once that adventure reports an update.
	 */
	private long lastCheckTime;
	/**
	 * Re-entry guard shared by the two a(...) map callbacks. While one of them updates the
	 * display, the other returns early.
	 */
	private boolean gpsEnabled;
	private AlertDialog alertDialog;
	private DrawerLayout drawerLayout;
	private ListView drawerList;
	private TrackLayer<org.oscim.layers.marker.c> trackPointLayer;
	private AdventureMarkerLayer<org.oscim.layers.marker.c> emulationLayer;
	private RouteLayer routeLayer;
	private SignLayer<org.oscim.layers.marker.c> overlayLayer;
	private SignMarkerLayer<org.oscim.layers.marker.c> signLayer;
	private AdventureItemLayer<org.oscim.layers.marker.c> adventureItemLayer;
	private AdventureInfoLayer adventureCompassLayer;
	private PoiMarkerLayer<org.oscim.layers.marker.c> poiLayer;
	private PoiLayer<org.oscim.layers.marker.c> markerLayer;
	/**
	 * Id of the adventure shown on the map; 0 means none, and most adventure actions test this
	 * first.
	 */
	private long adventureId;
	private Adventure currentAdventure;
	/**
	 * True while an adventure is tracked, or while the loop button holds it. It makes
	 * onAdventureChanged, startAdventure and closeAdventure refuse.
	 */
	private boolean adventureStarted;
	/**
	 * True from startEmulation until stopEmulation. Like adventureStarted, it keeps the shown
	 * adventure from being replaced or closed, and it stops updateLocation.
	 */
	private boolean isSimulating;
	private org.oscim.layers.tile.vector.labeling.b labelLayer;
	private org.oscim.layers.tile.vector.labeling.b secondaryLabelLayer;
	private org.oscim.layers.tile.b.a buildingLayer;
	private MapGestureLayer vectorLayer;
	private org.oscim.layers.tile.a.a overlayBitmapLayer;
	private FilteredVectorLayer secondaryVectorLayer;
	private org.oscim.layers.tile.vector.a mapFileLayer;
	private NumberFormat numberFormat;
	/**
	 * updateLocation re-centres only after this is set. A motion event with code 2 clears it
	 * again.
	 */
	private boolean initialFixDone;
	private FloatingMenu floatingMenu;
	private boolean mapDownloadPrompted;
	private PopupMenu popupMenu;
	public TextView totalSpeedText;
	private TimeReceiver timeReceiver;
	private Thread workerThread;
	/**
	 * True between the motion events with codes 0 and 1; the position callback skips its work
	 * meanwhile.
	 */
	private boolean mapInteracting;
	private boolean startupChecked;
	private FrameLayout contentFrame;
	private DrawerAdapter drawerAdapter;
	private boolean directionShown;
	private long lastTouchTime;
	/**
	 * lastThrottleTime and throttleDelay form the window of shouldThrottle, and an animation
	 * requested inside it is dropped. stopMapAnimation clears lastThrottleTime to reopen the
	 * window.
	 */
	private long lastThrottleTime;
	private long throttleDelay;
	private Poi currentPoi;
	/**
	 * Set by onPause, onStop and startSign, and cleared by onResume. createTrackMarkerAt,
	 * updateTrackDisplay and updateLocation do nothing while it is set.
	 */
	private boolean isInBackground;
	public TextView totalDistanceText;
	public TextView totalTimeText;
	private AppPlugin plugin;
	private boolean activityVisible;
	private PowerManager.WakeLock wakeLock;
	private TileSource mapConfig;
	private org.oscim.map.b map;
	private MapView mapView;
	/**
	 * The current bottom panel, changed only through setMapMode.
	 */
	private MapMode mapMode = MapMode.None;
	private Shared.StatisticsType statisticsType = Shared.StatisticsType.TypeA;
	/**
	 * Whether the graph panel shows during a recording. The popup's status items toggle it through
	 * setSimulationMode, and setMapMode reads it.
	 */
	private boolean showStatus = true;
	private final long updateInterval;
	/**
	 * Makes handleFirstRun do its check once per activity instance.
	 */
	private boolean adventuresLoaded;
	private LayerItemListener layerListener;
	private SignTapListener signListener;
	private AdventureOverlayListener overlayListener;
	private AdventureRouteListener routeMarkerListener;
	private PoiMarkerListener poiMarkerListener;
	private PathTapListener pathListener;
	private AdventureItemListener itemListener;
	private SiteMarkerListener siteListener;
	private AdventureMarkerListener adventureListener;
	/**
	 * The user's coordinate format. With EGSA chosen, a point outside the EGSA range is shown in
	 * UTM, and coordinatesSwitched records that.
	 */
	private Shared.CoordinatesType coordinatesType;
	/**
	 * True while updateTrackDisplay shows UTM in place of EGSA, so the labels are switched back
	 * once the point is inside the range again.
	 */
	private boolean coordinatesSwitched;
	/**
	 * Each Handler below is paired with the Runnable after it, and stopTimers removes every
	 * pending one when the map is released.
	 */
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
	private final Handler distanceHandler;
	private final Runnable distanceRunnable;
	private final Handler refreshHandler;
	private final Runnable refreshRunnable;
	private boolean animating;
	/**
	 * retryCount and maxRetryCount form the back-off of the nearby search in onTimeTick;
	 * registerTimeReceiver resets both to 0.
	 */
	private int retryCount;
	private int maxRetryCount;
	private final int maxAttempts;
	private final long refreshDelay;
    private TextView speedLabel;
    private TextView adventurePrimaryLabel, adventureSecondaryLabel, adventureTertiaryLabel;
    private RelativeLayout defaultLayout;
    /**
     * Set by a manual request in showAdventureStatusTimed. From then on, automatic requests return
     * without changing the panel.
     */
    private boolean autoDirections;
    private DrawerToggle drawerToggle;
    public TextView hintView;
    public TextView adventureDistanceText;
    public TextView messageView;
    public ImageView difficultyIcon;
    private TextView messageText;
    private AdventureInfo currentImage;
    private RelativeLayout bottomBar;
    /**
     * resetNorth sets it the first time it turns the map north, and later calls then skip the menu
     * refresh.
     */
    private boolean northUp;
    private boolean distanceDisabled;
    private DrawerSelectorItem activityTypeItem;
    private MarkerSymbol startMarker;
    private MarkerSymbol endMarker;
    private MapSelection mapSelection;
    private boolean exiting;
	/**
	 * The open confirm dialog of confirmTracking, so dismissProgress can close it from the dialog
	 * buttons or from onTimeTick.
	 */
	private android.app.DialogFragment progressDialog;
    /**
     * Time of the last display update from the map callbacks. Updates less than 100 ms after it
     * are skipped.
     */
    private long lastUpdateMillis;
    private String unitLabel;
    private boolean holdDirectionText;
    /**
     * The open PDOP dialog, or null. Its close listener clears the field so showPdopDialog can
     * open a new one.
     */
    private PdopDialog pdopDialog;
	private ItemMarkerLayer<org.oscim.layers.marker.c> pointLayer;
	private MarkerLayer<org.oscim.layers.marker.c> tapLayer;
	private android.widget.Toolbar toolbarTitle;
	private boolean autoZooming;
    private boolean drawerUpdating;
    private boolean northUpMenuPending;
    private boolean rotationMenuPending;
    private StateButton targetButton;
    private RelativeLayout emulationPanel;
    private boolean splashStopped;
    private TextView status1Text;
    private TextView status2Text;
    private TextView status3Text;
    private TextView status4Text;
    private RelativeLayout graphTrackFrame;
    private TextView distanceLeftTrackText;
    private TextView speedAvgText;
    private TextView metersText;
    private ImageView adventureDirectionBigImage;

	/**
	 * Creates the listeners and the delayed-task handlers at construction, so they exist before
	 * onCreate builds the layers that receive them.
	 */
	public ActivityMap()
	{
		updateInterval = 10L;

		adventuresLoaded = false;
		layerListener = new LayerItemListener();
		signListener = new SignTapListener();
		overlayListener = new AdventureOverlayListener();
		routeMarkerListener = new AdventureRouteListener();
		poiMarkerListener = new PoiMarkerListener();
		pathListener = new PathTapListener();
		itemListener = new AdventureItemListener();
		siteListener = new SiteMarkerListener();
		adventureListener = new AdventureMarkerListener();

		// Default only until onResume applies the stored coordinates preference.
		coordinatesType = Shared.CoordinatesType.DMM;
		coordinatesSwitched = false;

		hideHandler = new Handler();
		// Hides the step and status panel. scheduleHide posts it 5 s after the latest message.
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
		// Swaps the direction panel back from the navigation arrow and text to the small arrow and
		// the coordinates. showAdventureStatusTimed posts it after 5 or 7 s.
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

		// Starting from Stopped, the first other type that showTrackingStatus reports counts as a
		// change in updateTrackingType.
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
						if (ActivityMap.this.gpsHintText != null)
							ActivityMap.this.gpsHintText.setVisibility(TextView.GONE);
					}
				});
			}
		};

		hintHandler = new Handler();
		// Hiding the adventure button also clears currentImage, so a photo stays current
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
						currentImage = null;
					}
				});
			}

		};

		poiHandler = new Handler();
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
						poiImageView.setVisibility(StateButton.GONE);
						poiBitmapView.setVisibility(StateButton.GONE);
						currentPoi = null;
					}
				});
			}
		};

		distanceHandler = new Handler();
		// Hides the distance label again unless a target point is selected by then.
		distanceRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				if (distanceText != null && (trackPointLayer == null || trackPointLayer.getTrackPoint() == null))
				{
					distanceText.setVisibility(TextView.GONE);
				}
			}
		};

		refreshHandler = new Handler();
		// checkVersion posts this after 500 ms, so the adventure download starts on the UI thread
		// once start-up is done.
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
		retryCount = 0;
		// Until registerTimeReceiver resets it, a single tick is enough to trigger the first
		// nearby search in onTimeTick.
		maxRetryCount = 1;
		maxAttempts = 2;
		refreshDelay = 100L;
	}

	/**
	 * Static entry for other screens: asks the live map, if there is one, to reload its point,
	 * track and sign layers after 250 ms.
	 */
	public static void refreshSignLayerOnInstance()
  {
    if (instance != null)
      instance.refreshItemLayers();
  }

	/**
	 * Static entry that vibrates and plays the notification sound on the live map. vibrateAlert,
	 * unlike notifyTrackingEvent, does not check the navigation preferences.
	 */
	public static void showDistanceAlert()
  {
    if (instance != null)
      instance.vibrateAlert();
  }

	// Makes the overflow menu show even on devices with a hardware menu key.
	private void disablePermanentMenuKey()
  {
    // Reflection on a private framework field. Where the field is missing or inaccessible, the
    // exception is swallowed and the menu-key setting stays as it was.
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
    catch (Exception ignored)
    {
    }
  }

	/**
	 * Two kinds of entries: plain items report their id to handleMenuAction, and the two custom
	 * entries carry their own click listeners that open the coordinates and statistics context
	 * menus.
	 */
	private void initPopupMenu()
  {
    this.popupMenu = ((PopupMenu)super.findViewById(R.id.popupLeft));
    this.popupMenu.setButtonMenu((StateButton)super.findViewById(R.id.btnLeftMenu));
    this.popupMenu.addItem(R.id.action_location_lock_on, R.drawable.ic_popup_btn_location_on, R.string.action_location_lock_on);
    this.popupMenu.addItem(R.id.action_location_lock_off, R.drawable.ic_popup_btn_location_off, R.string.action_location_lock_off);
    View view = this.popupMenu.addCustomItem(R.id.action_coordinates_type, R.drawable.ic_popup_btn_coordinates, R.string.label_settings_position, true);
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
    this.popupMenu.setOnClickListener(new PopupMenu.OnMenuClickListener()
    {
      public void onMenuOpened()
      {
        ActivityMap.this.floatingMenu.collapse();
      }

      public void onMenuItemClick(int itemId)
      {
        ActivityMap.this.handleMenuAction(itemId);
      }
    });
    // Initial visibility follows the current lock, tracking and simulation state.
    updatePopupMenuState();
  }

	/**
	 * With nothing running, the lock entry shows as on or off depending on autoCenter, and both
	 * status entries are hidden. During a recording, the lock entries hide and one status entry
	 * shows according to showStatus. While simulating, all four are hidden.
	 */
	private void updatePopupMenuState()
  {
    boolean tracking = tracker != null && tracker.isTracking();
    this.popupMenu.setItemVisible(R.id.action_location_lock_on, (!autoCenter) && (!tracking) && (!isSimulating));
    this.popupMenu.setItemVisible(R.id.action_location_lock_off, (autoCenter) && (!tracking) && (!isSimulating));
    this.popupMenu.setItemVisible(R.id.action_navigation_show_status_on, (!showStatus) && (tracking) && (!isSimulating));
    this.popupMenu.setItemVisible(R.id.action_navigation_show_status_off, (showStatus) && (tracking) && (!isSimulating));
  }

	private void startFirstRun()
  {
    handleFirstRun();
  }

	/**
	 * Runs its body once per activity. The drawer opens by itself only while the stored
	 * isShowStartUpMenu flag is false, and the flag is set to true right away, so later starts
	 * skip it.
	 */
	private void handleFirstRun()
	{
    if(!adventuresLoaded)
    {
			adventuresLoaded = true;

			if(!Preferences.getInstance().isShowStartUpMenu())
			{
				Preferences.getInstance().setShowStartUpMenu(true);
				drawerLayout.openDrawer(contentFrame);
				// The index argument is ignored by setOverlayVisible; true shows both the floating
				// menu and the popup button.
				setOverlayVisible(0, true);
			}
    }
  }

	/**
	 * getSystemBarInsets also shows the status-bar spacer view. onCreate uses the result for the
	 * top padding of the controls and the drawer content, so this runs in initViews before those
	 * paddings are set.
	 */
	private void updateMapBounds()
	{
		mapBounds = getSystemBarInsets();
	}

	/**
	 * Without a shown adventure (adventureId 0), nothing opens.
	 */
	private void openAdventureDialog()
	{
		closeMenus();

		if(adventureId != 0L)
		{
			AdventureDialog dlg = new AdventureDialog();
			dlg.setAdventure(new Adventure(adventureId), false, true);
			dlg.show(super.getFragmentManager(), "Adventure");
		}
	}

	/**
	 * The details screen returns under request code 1002, which onActivityResult handles like the
	 * adventure list.
	 */
	private void openAdventureDetails()
	{
		closeMenus();

		if(adventureId != 0L)
		{
			Intent intent = new Intent(this, ActivityAdventureDetails.class);
			intent.putExtra("adventure_id", adventureId);
			super.startActivityForResult(intent, 1002);
		}
	}

	/**
	 * Flips adventureStarted only while an adventure is shown, and mirrors it on loopButton. While
	 * it is set, the shown adventure cannot be replaced or closed.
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
	 * Each entry appears only when it would change something: the current mode's own entry is left
	 * out. The choice reaches onMenuItem.
	 */
	private void showCompassMenu()
  {
    ContextMenu contextMenu = new ContextMenu();
    contextMenu.setOwner(this);
    Compass.Mode mode = compass.getMode();
    // The disable entry also appears with the compass off while map.h() reports a non-zero a() or
    // a positive b().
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

	/**
	 * Marks the current statistics type; the choice comes back through onMenuItem.
	 */
	private void showStatisticsMenu()
  {
    closeMenus();

    ContextMenu contextMenu = new ContextMenu();
    contextMenu.setOwner(this);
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

	/**
	 * EGSA is offered only when the app's map regions include Greece. The loop stops at the first
	 * match, so it is added at most once.
	 */
	private void showCoordinatesMenu()
  {
    closeMenus();

    ContextMenu contextMenu = new ContextMenu();
    contextMenu.setOwner(this);
    contextMenu.addCheckItem(R.id.action_coordinates_type_dd, 0, R.string.label_settings_position_info_dd, this.coordinatesType == Shared.CoordinatesType.DD ? ContextMenu.CheckState.True : ContextMenu.CheckState.False);
    contextMenu.addCheckItem(R.id.action_coordinates_type_dmm, 0, R.string.label_settings_position_info_dmm, this.coordinatesType == Shared.CoordinatesType.DMM ? ContextMenu.CheckState.True : ContextMenu.CheckState.False);
    contextMenu.addCheckItem(R.id.action_coordinates_type_dms, 0, R.string.label_settings_position_info_dms, this.coordinatesType == Shared.CoordinatesType.DMS ? ContextMenu.CheckState.True : ContextMenu.CheckState.False);
    for (MapRegion mapRegion : AppBase.getInstance().getMapRegions())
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
	 * Removes the base-map layers that loadMap added for the previous map, before the new ones are
	 * built.
	 */
	private void clearLayers()
  {
    if (gestureLayer != null)
    {
    	// The gesture layer is removed directly rather than through removeLayer. Its listener is
    	// cleared so the detached layer no longer calls back into this activity.
    	map.j().remove(gestureLayer);

      gestureLayer.setListener(null);
      gestureLayer.d_();
      gestureLayer = null;
      System.gc();
    }
    // Each field is nulled after removal because loadMap adds the secondary and bitmap layers only
    // when their fields are non-null, and a layer left from the previous map would otherwise be
    // added again. removeLayer accepts null.
    removeLayer(overlayGroup);
    overlayGroup = null;
    removeLayer(secondaryVectorLayer);
    secondaryVectorLayer = null;
    removeLayer(overlayBitmapLayer);
    overlayBitmapLayer = null;
    removeLayer(secondaryLabelLayer);
    secondaryLabelLayer = null;
    removeLayer(vectorLayer);
    vectorLayer = null;
    removeLayer(mapFileLayer);
    mapFileLayer = null;
    removeLayer(buildingLayer);
    buildingLayer = null;
    removeLayer(labelLayer);
    labelLayer = null;
  }


    // track marker display
    private TrackPointHolder createTrackMarker(TrackPoint point, boolean isMove) {
        return createTrackMarkerAt(point, isMove, null);
    }

    // track marker display
    private TrackPointHolder createTrackMarkerAt(TrackPoint point, boolean isMove, org.oscim.core.e position) {
        // Returns null while in the background, and before the map and the compass exist.
        if(isInBackground || map == null || compass == null) {
            return null;
        }
        boolean isHandled = false;
        boolean hasRotation = map.h().b() != 0f;
        // With no point given, the tracker's last point stands in for it.
        TrackPoint trackPoint = point == null && tracker != null ? tracker.getLastPoint() : point;
        TrackPoint otherPoint;
        // Chooses the point to describe. With no tracked point it is the map centre, and in 3D
        // compass mode the tracked point. Otherwise it is the centre, unless the tracked point
        // lies within 20 pixels of it, in which case the tracked point wins and isHandled records
        // that.
        if(trackPoint == null) {
            otherPoint = findTrackPoint(position);
        } else if(compass.getMode() != Compass.Mode.C3D) {
            otherPoint = findTrackPoint(position);
            // the tracked point wins over the map center when both are close
            isHandled = isNearby(trackPoint, otherPoint);
            if(isHandled) {
                otherPoint = trackPoint;
            }
        } else {
            otherPoint = trackPoint;
        }

        // If reading the centre failed, the caller's own point is the last fallback. With none
        // available, nothing is shown and null is returned.
        if(otherPoint == null) {
            otherPoint = point;
        }
        if(otherPoint == null) {
            return null;
        }
        // The centre cross is shown only while no target is set, and then it follows isResumed;
        // the GPS hint hides when isResumed is false.
        isResumed = (hasRotation || isHandled || compass.getMode() == Compass.Mode.C3D) == false;
        if(trackPointLayer.getTrackPoint() == null) {
            compassIcon.setVisibility(isResumed ? View.VISIBLE : View.GONE);
        }
        if(!isResumed && trackPointLayer.getTrackPoint() == null && gpsHintText != null) {
            gpsHintText.setVisibility(View.GONE);
        }
        // The move flag decides whether updateTrackDisplay also fills the recording statistics,
        // and only updateLocation passes true.
        updateTrackDisplay(otherPoint, tracker == null ? null : tracker.getTrackingData(), isMove);
        return new TrackPointHolder(otherPoint, isHandled);
    }

    public static ActivityMap getInstance() {
        return instance;
    }

    // track point at the center of the given (or current) map position
    private synchronized TrackPoint findTrackPoint(org.oscim.core.e position) {
        // Reads the centre of the given position, or of map.h() when none is given, and wraps it
        // in a TrackPoint. Any exception is logged and gives null, which callers treat as having
        // no centre.
        org.oscim.core.c center = null;
        try {
            org.oscim.core.e pos = position == null ? map.h() : position;
            center = pos.f();
            return new TrackPoint(center.a(), center.b());
        } catch (Exception ex) {
            AppBase.getInstance().getLogger().logException(ex, ActivityMap.class);
        }
        return null;
    }

    // formats specified direction into label
    private String formatDistance(float direction) {
        // Maps a bearing in degrees to one of 16 labels of 22.5° each, with north centred on 0.
        // offset is 11.25, so 100° is below 9 × 11.25 = 101.25 and gets label_direction_5. A
        // negative bearing is shifted once by 360: -10 becomes 350, which is at least 31 × 11.25 =
        // 348.75 and so falls back to label_direction_1.
        float offset = 360f / 32;
        if (direction < 0) {
            direction += 360f;
        }
        int label;
        if (direction < offset) {
            label = R.string.label_direction_1;        // N
        } else if (direction < 3 * offset) {
            label = R.string.label_direction_2;        // N-N-O
        } else if (direction < 5 * offset) {
            label = R.string.label_direction_3;        // N-O
        } else if (direction < 7 * offset) {
            label = R.string.label_direction_4;        // O-N-O
        } else if (direction < 9 * offset) {
            label = R.string.label_direction_5;        // O
        } else if (direction < 11 * offset) {
            label = R.string.label_direction_6;        // O-S-O
        } else if (direction < 13 * offset) {
            label = R.string.label_direction_7;        // S-O
        } else if (direction < 15 * offset) {
            label = R.string.label_direction_8;        // S-S-O
        } else if (direction < 17 * offset) {
            label = R.string.label_direction_9;        // S
        } else if (direction < 19 * offset) {
            label = R.string.label_direction_10;        // S-S-W
        } else if (direction < 21 * offset) {
            label = R.string.label_direction_11;        // S-W
        } else if (direction < 23 * offset) {
            label = R.string.label_direction_12;        // W-S-W
        } else if (direction < 25 * offset) {
            label = R.string.label_direction_13;        // W
        } else if (direction < 27 * offset) {
            label = R.string.label_direction_14;        // W-N-W
        } else if (direction < 29 * offset) {
            label = R.string.label_direction_15;        // N-W
        }  else if (direction < 31 * offset) {
            label = R.string.label_direction_16;        // N-N-W
        } else {
            label = R.string.label_direction_1;        // N
        }
        return label != 0 ? super.getString(label) : "";
    }

    // retrieves a enlarged version of bounds defined by 2.8x
    private org.oscim.core.a enlargeBounds(org.oscim.core.a bounds) {
        // Moves each edge to the far side of the centre at 1.8 times its old distance. On an axis
        // from 0 to 2 with centre 1, the left result is 0 − (0 − 1) × 2.8 = 2.8 and the right
        // result is 2 + (1 − 2) × 2.8 = −0.8, so the span grows from 2 to 3.6 around the same
        // centre.
        final double facA = 2.8;
        org.oscim.core.c center = bounds.d();
        double left = bounds.g() - ((bounds.g() - center.a()) * facA);
        double right = bounds.e() + ((center.a() - bounds.e()) * facA);
        double top = bounds.h() - ((bounds.h() - center.b()) * facA);
        double bottom = bounds.f() + ((center.b() - bounds.f()) * facA);
        // g() and h() are the minima, so left and top come out as the new maxima
        return new org.oscim.core.a(right, bottom, left, top);
    }

    // creates a marker symbol from an SVG bitmap
    private MarkerSymbol createMarkerSymbol(String filename, MarkerSymbol.HotspotPlace place) {
        // Returns null when the SVG cannot be loaded, so startMarker and endMarker may be null
        // when tapLayer is built.
        org.oscim.android.canvas.a drawable = SvgBitmap.loadBitmapDrawable(filename, SvgBitmap.ViewType.Medium);
        if(drawable == null) {
            return null;
        }
        return new MarkerSymbol(drawable, place);
    }

    // menu selected event handler
    private void onItemSelected(int position, long id) {
        // The drawer closes only when the action was handled. handleMenuAction itself also closes
        // an open drawer before it acts.
        if(handleMenuAction((int)id)) {
            drawerLayout.closeDrawer(contentFrame);
        }
    }

    // find best matching direction step (arrow and string)
    private DirectionIcon directionFor(float direction, boolean absolute) {
        // Picks one of 24 arrows, each covering 15° around its own angle, and one of 8 texts
        // covering 45°. absolute selects the _now text variant, which onDirections uses when the
        // target is near. For example, 100° is below 112.5 and gets arrow_105 with the 90 text;
        // -30 becomes 330 and gets arrow_330 with the 315 text.
        DirectionIcon icon = new DirectionIcon();
        if(direction < 0) {
            direction += 360;
        }
        if (direction > 352.5f || direction < 7.5f) {
            icon.iconRes = R.drawable.ic_navigation_arrow_0;
            icon.labelRes = absolute ? R.string.label_direction_string_0_now : R.string.label_direction_string_0;
        } else if (direction < 22.5f) {
            icon.iconRes = R.drawable.ic_navigation_arrow_15;
            icon.labelRes = absolute ? R.string.label_direction_string_45_now : R.string.label_direction_string_45;
        } else if (direction < 37.5f) {
            icon.iconRes = R.drawable.ic_navigation_arrow_30;
            icon.labelRes = absolute ? R.string.label_direction_string_45_now : R.string.label_direction_string_45;
        } else if (direction < 52.5f) {
            icon.iconRes = R.drawable.ic_navigation_arrow_45;
            icon.labelRes = absolute ? R.string.label_direction_string_45_now : R.string.label_direction_string_45;
        } else if (direction < 67.5f) {
            icon.iconRes = R.drawable.ic_navigation_arrow_60;
            icon.labelRes = absolute ? R.string.label_direction_string_45_now : R.string.label_direction_string_45;
        } else if (direction < 82.5f) {
            icon.iconRes = R.drawable.ic_navigation_arrow_75;
            icon.labelRes = absolute ? R.string.label_direction_string_90_now : R.string.label_direction_string_90;
        } else if (direction < 97.5f) {
            icon.iconRes = R.drawable.ic_navigation_arrow_90;
            icon.labelRes = absolute ? R.string.label_direction_string_90_now : R.string.label_direction_string_90;
        } else if (direction < 112.5f) {
            icon.iconRes = R.drawable.ic_navigation_arrow_105;
            icon.labelRes = absolute ? R.string.label_direction_string_90_now : R.string.label_direction_string_90;
        } else if (direction < 127.5f) {
            icon.iconRes = R.drawable.ic_navigation_arrow_120;
            icon.labelRes = absolute ? R.string.label_direction_string_135_now : R.string.label_direction_string_135;
        } else if (direction < 142.5f) {
            icon.iconRes = R.drawable.ic_navigation_arrow_135;
            icon.labelRes = absolute ? R.string.label_direction_string_135_now : R.string.label_direction_string_135;
        } else if (direction < 157.5f) {
            icon.iconRes = R.drawable.ic_navigation_arrow_150;
            icon.labelRes = absolute ? R.string.label_direction_string_135_now : R.string.label_direction_string_135;
        } else if (direction < 172.5f) {
            icon.iconRes = R.drawable.ic_navigation_arrow_165;
            icon.labelRes = absolute ? R.string.label_direction_string_180_now : R.string.label_direction_string_180;
        } else if (direction < 187.5f) {
            icon.iconRes = R.drawable.ic_navigation_arrow_180;
            icon.labelRes = absolute ? R.string.label_direction_string_180_now : R.string.label_direction_string_180;
        } else if (direction < 202.5f) {
            icon.iconRes = R.drawable.ic_navigation_arrow_195;
            icon.labelRes = absolute ? R.string.label_direction_string_180_now : R.string.label_direction_string_180;
        } else if (direction < 217.5f) {
            icon.iconRes = R.drawable.ic_navigation_arrow_210;
            icon.labelRes = absolute ? R.string.label_direction_string_225_now : R.string.label_direction_string_225;
        } else if (direction < 232.5f) {
            icon.iconRes = R.drawable.ic_navigation_arrow_225;
            icon.labelRes = absolute ? R.string.label_direction_string_225_now : R.string.label_direction_string_225;
        } else if (direction < 247.5f) {
            icon.iconRes = R.drawable.ic_navigation_arrow_240;
            icon.labelRes = absolute ? R.string.label_direction_string_225_now : R.string.label_direction_string_225;
        } else if (direction < 262.5f) {
            icon.iconRes = R.drawable.ic_navigation_arrow_255;
            icon.labelRes = absolute ? R.string.label_direction_string_270_now : R.string.label_direction_string_270;
        } else if (direction < 277.5f) {
            icon.iconRes = R.drawable.ic_navigation_arrow_270;
            icon.labelRes = absolute ? R.string.label_direction_string_270_now : R.string.label_direction_string_270;
        } else if (direction < 292.5f) {
            icon.iconRes = R.drawable.ic_navigation_arrow_285;
            icon.labelRes = absolute ? R.string.label_direction_string_270_now : R.string.label_direction_string_270;
        } else if (direction < 307.5f) {
            icon.iconRes = R.drawable.ic_navigation_arrow_300;
            icon.labelRes = absolute ? R.string.label_direction_string_315_now : R.string.label_direction_string_315;
        } else if (direction < 322.5f) {
            icon.iconRes = R.drawable.ic_navigation_arrow_315;
            icon.labelRes = absolute ? R.string.label_direction_string_315_now : R.string.label_direction_string_315;
        } else if (direction < 337.5f) {
            icon.iconRes = R.drawable.ic_navigation_arrow_330;
            icon.labelRes = absolute ? R.string.label_direction_string_315_now : R.string.label_direction_string_315;
        } else {
            icon.iconRes = R.drawable.ic_navigation_arrow_345;
            icon.labelRes = absolute ? R.string.label_direction_string_315_now : R.string.label_direction_string_315;
        }
        return icon;
    }

    /**
     * Creates a type-1 work item at the point, saves it, and passes the new id to the sign layer
     * through selectAdventureById. The work-distance counter restarts from this point.
     */
    private void createSignWork(int subType, TrackPoint point) {
        WorkItemType1 work = (WorkItemType1)WorkItem.create(1, point);
        work.setSubType(subType);
        selectAdventureById(work.saveNew());

        WorkDistanceTracker.resetDistance();
    }

    /**
     * index is a position in the list returned by map.j(); loadMap uses 0 to 6 for the base
     * layers.
     */
    private void addLayerAt(int index, org.oscim.layers.d layer) {
        map.j().add(index, layer);
    }

    /**
     * index is not read. Hiding affects only the floating menu and leaves the popup as it is.
     */
    private void setOverlayVisible(int index, boolean visible) {
        if(visible) {
            floatingMenu.show();
            popupMenu.show();
        }
        else {
            floatingMenu.hide();
        }
    }

    /**
     * Static entry: the value reaches selectAdventureById, which passes it to the sign layer's
     * updateSign when a sign layer exists.
     */
    public static void updateTime(long time) {
        if(instance != null) {
            instance.selectAdventureById(time);
        }
    }

    /**
     * The automatic variant: it is ignored once a manual request has set autoDirections.
     */
    private void showAdventureStatus(long time, long id) {
        showAdventureStatusAnimated(time, id, false);
    }

    private void showAdventureStatusAnimated(long time, long id, boolean manual) {
        showAdventureStatusTimed(time, id, true, manual);
    }

    // manual: shown on request, kept longer and not replaced by later automatic updates
    private void showAdventureStatusTimed(long time, long id, boolean navigate, boolean manual) {
        // Repeats of the same adventure and point are ignored unless lastTouchTime is negative.
        // The ids are stored before the autoDirections test, so a skipped automatic request still
        // counts as seen.
        if(lastTapTime != time || lastTouchTime != id || lastTouchTime < 0) {
            lastTapTime = time;
            lastTouchTime = id;

            if(manual) {
                autoDirections = true;
            } else if(autoDirections) {
                return;
            }

            // navigateTo only signals the event (sound and vibration, as the preferences allow),
            // and the point id is passed on as its count.
            if(navigate && id > 0) {
                navigateTo(id);
            }
            directionArrow.setVisibility(View.VISIBLE);
            directionArrow2.setVisibility(View.INVISIBLE);
            directionText.setVisibility(View.VISIBLE);
            coordinatesText.setVisibility(View.INVISIBLE);

            int delay = manual ? 7000 : 5000; // 7 secs or 5 secs

            // Removing the pending callback first restarts the timer, so the panel stays for the
            // full delay after the latest request.
            handler.removeCallbacks(hideRunnable2);
            handler.postDelayed(hideRunnable2, delay);
        }
    }

    /**
     * Signals only when both the type and the timestamp differ from the stored ones.
     * showTrackingStatus passes the current time, so in practice the change of type decides.
     */
    private void updateTrackingType(long lastDirectionUpdate, TrackingDirections.TrackingTypeEnum trackingType) {
        if (this.trackingType != trackingType && this.lastUpdateTime != lastDirectionUpdate) {
            this.lastUpdateTime = lastDirectionUpdate;
            this.trackingType = trackingType;

            navigateTo(lastDirectionUpdate);
        }
    }

    // opens the adventure with the given id in simulation mode
    private void startAdventure(long adventureId, String areaId) {
        // Refuses while no map exists, while an adventure is started or simulated, and for id 0.
        if(map == null || adventureStarted || isSimulating || adventureId == 0) {
            return;
        }
        Adventure adventure = new Adventure(adventureId);
        // A POI given by areaId takes precedence: when showPoiById finds it in the adventure, it
        // centres on it and nothing else happens. Selecting the adventure already shown is also a
        // no-op.
        if(showPoiById(adventure, areaId) || this.adventureId == adventureId) {
            return;
        }
        // showAdventure(start=true) fills the panel and frames the adventure, showAdventure2 puts
        // its layers on the map, and a recent fix near it may prompt to start tracking.
        setMapMode(MapMode.AdventureSimulation);
        showAdventure(adventure, true);
        showAdventure2(adventure);
        if(this.tracker != null) {
            showAdventureNear(adventure, this.tracker.getLastPoint());
        }
    }

    /**
     * Each animate helper raises the duration to at least 250 ms and then asks shouldThrottle,
     * which drops the request inside the window left by the last accepted one. Errors from the map
     * library are logged rather than thrown.
     */
    private void animateToBounds(long move, org.oscim.core.a area) {
        move = move >= 250 ? move : 250; // 250 or bigger

        if(!shouldThrottle(move)) {
            return;
        }
        try {
            map.k().animateTo(move, area);
        } catch (Exception ex) {
            AppBase.getInstance().getLogger().logException(ex, ActivityMap.class);
        }
    }

    /**
     * Same minimum and throttle as animateToBounds; only the centre changes.
     */
    private void animateToCenter(long move, org.oscim.core.c point) {
        move = move >= 250 ? move : 250; // 250 or bigger

        if(!shouldThrottle(move)) {
            return;
        }
        try {
            map.k().animateTo(move, point, 1, true);
        } catch (Exception ex) {
            AppBase.getInstance().getLogger().logException(ex, ActivityMap.class);
        }

    }

    /**
     * Copies the current position from map.h(), sets the point and then zoomLevel on the copy, and
     * animates there under the same throttle.
     */
    private void animateToCenterZoom(long move, org.oscim.core.c point, int zoomLevel) {
        move = move >= 250 ? move : 250; // 250 or bigger

        if(!shouldThrottle(move)) {
            return;
        }
        try {
            org.oscim.core.e pos = map.h();
            pos.a(point.a(), point.b());
            pos.a(zoomLevel);
            map.k().animateTo(move, pos);
        } catch (Exception ex) {
            AppBase.getInstance().getLogger().logException(ex, ActivityMap.class);
        }
    }

    /**
     * Used when the caller has already prepared a full position, for example with a zoom floor
     * applied.
     */
    private void animateToViewport(long move, org.oscim.core.e view) {
        move = move >= 250 ? move : 250; // 250 or bigger
        if(!shouldThrottle(move)) {
            return;
        }
        try {
            map.k().animateTo(move, view);
        } catch (Exception ex) {
            AppBase.getInstance().getLogger().logException(ex, ActivityMap.class);
        }
    }

    /**
     * keepScreenOn is not read. Each effect also depends on its preference: vibration on
     * isGpsNavigationVibrate, the sound on isGpsNavigationSound.
     */
    private final void notifyTrackingEvent(long count, boolean alert, boolean vibrate, boolean keepScreenOn) {
        Preferences prefs = Preferences.getInstance();
        // Only a count exactly equal to Tracker.minStepDistance locks the orientation and selects the
        // longer vibration.
        boolean lastUpdate = (count == Tracker.minStepDistance);
        if(lastUpdate) {
            Shared.lockOrientation(this);
        }
        // Vibrator patterns alternate off and on times in milliseconds, starting with off: the
        // long pattern is three pulses of 100, 100 and 350 ms with 85 ms gaps, and the short one
        // is a single 250 ms pulse.
        if(vibrate && prefs.isGpsNavigationVibrate()) {
            Vibrator vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
            long[] pattern = lastUpdate
                ? new long[] { 0, 100, 85, 100, 85, 350 }
                : new long[] { 0, 250 };
            vibrator.vibrate(pattern, -1); // -1 plays pattern once
        }
        if(alert && prefs.isGpsNavigationSound()) {
            RingtoneUtils.play(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        }
    }

    /**
     * UTM is shown as one string in status3Text and every other format as two values in
     * status1Text and status2Text, so exactly one of the two groups is visible.
     */
    private void updateCoordinateLabels(Shared.CoordinatesType type) {
        boolean hide = type == Shared.CoordinatesType.UTM;
        if(status1Text != null) {
            status1Text.setVisibility(hide ? View.INVISIBLE : View.VISIBLE);
        }
        if(status2Text != null) {
            status2Text.setVisibility(hide ? View.INVISIBLE : View.VISIBLE);
        }
        if(status3Text != null) {
            status3Text.setVisibility(!hide ? View.INVISIBLE : View.VISIBLE);
        }
    }

    /**
     * Writes the tracks and waypoints as a KML file under the storage root, named after format,
     * and offers it through a share chooser. The first parameter is not read; the KML type is
     * passed explicitly.
     */
    private void shareKmlFile(Shared.ExchangeFile Kml, String format, TrackList tracks, WaypointList waypoints) {
        // save to storage directory first
        String filePath = ExchangeFormat.exportFile(Shared.ExchangeFile.KML, new File(Storage.getRootDirectory()), tracks, waypoints, format);

        // then share through a chooser
        Intent share = new Intent(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(filePath)));
        share.setType("application/vnd.google-earth.kml+xml");
        startActivity(Intent.createChooser(share, super.getString(R.string.label_share_choose)));
    }

    /**
     * Runs on the handler thread with a finished AdventureEntry. The markers are added to what
     * refreshLayers cleared, and the compass layer receives the whole list.
     */
    private void showAdventureSelection(AdventureEntry entry) {
        if(this.adventureItemLayer != null) {
            for (AdventureItem marker : entry.items) {
                this.adventureItemLayer.addItem(marker);
            }
        }
        if(this.adventureCompassLayer != null) {
            adventureCompassLayer.a(true);
            adventureCompassLayer.setAdventure(entry.adventure);
        }

        refreshTargetState();

        // Until the map has a centre of its own, it shows the loaded adventures.
        if(!centeredOnFix && entry.adventure.getBounds() != null) {
            animateToBounds(1000, enlargeBounds(entry.adventure.getBounds()));
        }
    }

    /**
     * Besides the visible panel, each mode except None rebinds activeLayout, activeLine and the
     * three shared fields altitudeGainText, durationText and altitudeLossText to its own panel's
     * views, and None keeps the previous binding. onDirections, selectAdventureItemAt,
     * updateTrackDisplay and stopEmulation write into whichever panel the last mode chose.
     */
    private void setMapMode(MapMode mode) {
        this.mapMode = mode;

        // The two adventure panels and the currently active panel are hidden first; each mode then
        // shows at most one graph panel.
        adventureInfoLayout.setVisibility(View.GONE);
        adventureTrackLayout.setVisibility(View.GONE);
        activeLayout.setVisibility(View.GONE);

        defaultLayout.setVisibility(View.VISIBLE);
        if(mode == MapMode.AdventureTrack) {
            // The recording panels appear only when showStatus allows; the simulation panel
            // appears regardless.
            if(showStatus) {
                adventureTrackLayout.setVisibility(View.VISIBLE);
            }
            activeLayout = adventureTrackLayout;
            activeLine = adventureTrackLine;
            altitudeGainText = adventurePrimaryLabel;
            durationText = adventureSecondaryLabel;
            altitudeLossText = adventureTertiaryLabel;
        } else if(mode == MapMode.AdventureSimulation) {
            defaultLayout.setVisibility(View.GONE);
            adventureInfoLayout.setVisibility(View.VISIBLE);
            activeLayout = adventureInfoLayout;
            activeLine = altitudeLine;
            altitudeGainText = distanceLabel;
            durationText = speedLabel;
            altitudeLossText = avgSpeedLabel;
        } else if(mode == MapMode.Track) {
            if(showStatus) {
                graphTrackFrame.setVisibility(View.VISIBLE);
            }
            activeLayout = graphTrackFrame;
            activeLine = null;
            altitudeGainText = distanceLeftTrackText;
            // The plain track panel has no middle label, so durationText is null in this mode and
            // its writers test for that.
            durationText = null;
            altitudeLossText = altitudeTrack;
        }
    }

    /**
     * Static entry. Without a live map, the position fitting the area on the default display is
     * stored, so the map opens there. With a live map, it animates to the area.
     */
    public static void showBounds(GeoBounds area) {
        if(area == null) {
            return;
        } else if(ActivityMap.getInstance() == null) {
            Display defaultDisplay = AppBase.getDefaultDisplay2();
            org.oscim.core.e pos = Preferences.getMapCenter();
            pos.setByBoundingBox(area, defaultDisplay.getWidth(), defaultDisplay.getHeight());
            Preferences.setMapPosition(pos);
        } else {
            ActivityMap.getInstance().animateToBounds(1000, area);
        }
    }

    /**
     * Does nothing when there is no tracker or a recording is already running.
     */
    private void startTracking(Adventure adventure, int startIndex) { 
        if (canStartTracking()) {            
            Shared.lockOrientation(this);            
            // Before recording starts, the track overlay layer gets a(false), the POI markers are
            // cleared, the time receiver stops so no nearby search starts, and the work path
            // control is reset and shown.
            if (trackOverlayLayer != null) {
                trackOverlayLayer.a(false);
            }
            setPoiLayerEnabled(false);            
            stopTimeReceiver(false);
            setPathWorksVisible(true);
            Track.release();
            // Without an adventure, any shown adventure is closed and a free recording starts.
            // With one, it is shown first, its panel and graph are prepared, and the tracker
            // starts it at startIndex.
            if (adventure == null) {
                resetSelection();
                adventureItemLayer.a(false);
                tracker.startFreeTracking();
            } else {
                // The adventure is shown before the tracker starts it at startIndex.
                onAdventureChanged(adventure);                            
                setMapMode(MapMode.AdventureTrack);
                speedGraph.setAdventure(adventure);
                trackButton.setImageResource(R.drawable.ic_stop);
                trackButton.setChecked(true);
                adventureStarted = true;
                tracker.startAdventure(adventure, startIndex);
            }          
            refreshCoordinates();  
            adventureCompassLayer.a(false);  
            // 1.5 s later the time receiver is stopped once more and the location lock is switched
            // on through setSimulating(true).
            new Handler().postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {    
                                    stopTimeReceiver(false);
                                    setSimulating(true);
                                }
                            });
                        }
                    }, 1500L); 
        }
    }
    
    /**
     * Opens the full-size image. Nothing happens unless both an adventure and an image are given.
     */
    private void openImageViewer(Adventure adventure, AdventureInfo info) {     
        closeMenus();        
        if ((adventure != null) && (info != null)) {
            Intent intent = new Intent(this, ActivityImageViewer.class);
            intent.putExtra("image_filename", Adventure.getImageFile(info, false).getAbsolutePath());
            intent.putExtra("image_title", info.getTitle());
            intent.putExtra("image_description", info.getDescription());
            super.startActivity(intent);        
        }        
    }
    
    private void showPreview(Adventure adventure, AdventureInfo info, Poi poi) {      
        boolean sameInfo = false;
        boolean samePoi = false;        
        if (adventure == null) {
            info = null;
        } 
        if (info == null) {
            sameInfo = false;
        } else {
            sameInfo = (currentImage != null) && (currentImage.getKey().equals(info.getKey()));
        }
        if (poi == null) {
            samePoi = sameInfo;
        } else {
            samePoi = (currentPoi != null) && (currentPoi.getId() == poi.getId());     
        }
        if ((info != null) || (poi != null)) {            
            if (info != null) {    
                hideBottomViews();
                if (!samePoi) {
                    BitmapDrawable drawable = adventure.getImageDrawable(info, false);
                    adventureButton.setImageDrawable(drawable);
                    adventureButton.setVisibility(View.VISIBLE);
                }
                hintHandler.removeCallbacks(hideImageRunnable);
                hintHandler.postDelayed(hideImageRunnable, 2000);
                currentImage = info;                
            } else {
                hidePoiMarkers();
                if (!samePoi) {                
                    BitmapDrawable drawable = poi.getDrawable();
                    // A POI without its own bitmap falls back to its icon resource on poiImageView.
                    // One with a bitmap uses poiBitmapView. Only one of the two stays visible.
                    if (drawable == null) {
                        Drawable iconDrawable = super.getResources().getDrawable(poi.getIconRes());
                        poiImageView.setImageDrawable(iconDrawable);     
                        poiImageView.setVisibility(View.VISIBLE);
                        poiBitmapView.setVisibility(View.GONE);
                    } else {
                        poiBitmapView.setImageDrawable(drawable);
                        poiBitmapView.setVisibility(View.VISIBLE);
                        poiImageView.setVisibility(View.GONE);
                    }
                }            
                poiHandler.removeCallbacks(hidePoiRunnable);
                poiHandler.postDelayed(hidePoiRunnable, 2000);
                currentPoi = poi;
            }
        }
    }
    
    /**
     * null resets to the default panel. Otherwise the simulation panel is filled with the
     * adventure's name, graph, length, ascent time, stars and icons.
     */
    private void showAdventure(Adventure adventure, boolean start) {
        if (adventure == null) {                                    
            setMapMode(MapMode.None);
        } else {
            setMapMode(MapMode.AdventureSimulation);
            titleText.setText(adventure.getName());
            elevationGraph.setAdventure(adventure);
            if (activeLine != null) {
                activeLine.setPosition(0.0, adventure.getLength());
            }            
            if (difficultyIcon != null) {
                difficultyIcon.setImageResource(adventure.getDifficulty().getIconRes());
            }
            
            adventureDistanceText.setText(TrackingData.formatDistance(adventure.getLength()));
            hintView.setText(formatAscentTime(adventure.getAscent()));
            messageView.setText(adventure.getStars() + "/5"); 
            
            adventureImage.setImageBitmap(SvgBitmap.getAdventureBitmap(adventure, SvgBitmap.ViewType.Small));
            activityIcon.setImageDrawable(TrailSigns.getSignDrawable(adventure.getSign()));
            // start also frames the adventure and marks the map as centred, so a later first fix
            // does not pull the view away.
            if (start) {
                centeredOnFix = true;                
                if (adventure.getBounds() != null) {
                    // The value returned for the bounds' centre is divided by 35 and clamped to
                    // 1000..3000, then used as the animation duration. For example, 70000 gives
                    // 2000, 10000 is raised to 1000, and NaN gives 1000.
                    double zoomLevel = map.h().f().b(adventure.getBounds().d()) / 35;
                    if (Double.isNaN(zoomLevel) || (zoomLevel < 1000)) {
                        zoomLevel = 1000;
                    } else if (zoomLevel > 3000) {
                        zoomLevel = 3000;
                    }
                    animateToBounds((long) zoomLevel, enlargeBounds(adventure.getBounds()));   
                }
                if (gpsHintText != null) {
                    gpsHintText.setVisibility(View.VISIBLE);
                }
            }
        }
    }
    
    /**
     * Shows the step's text only while currentAdventure is set; a % in the text becomes a line
     * break. The panel hides again 5 s after the latest step.
     */
    private void showStep(AdventureStep step) {
        if ((currentAdventure != null) && (step != null)) {
            String message = step.getText();
            if (message != null) {
                if (message.length() > 0) {
                    infoLayout.setVisibility(View.VISIBLE);
                    messageText.setText(message.replaceAll("%", "\n"));
                    scheduleHide();
                }
            }
        }
    }
    
    /**
     * Restores the compass mode 1 s later, after the centring animation has started. OFF needs no
     * restore, and nothing is scheduled while in the background.
     */
    private void setCompassModeDelayed(final Compass.Mode compassMode) {
        if ((!isInBackground) && (compassMode != Compass.Mode.OFF)) {
            new Handler().postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        compass.setMode(compassMode);
                    }
                }, 1000);
        }    
    }
    
    /**
     * Sends both the last GPS point and the map centre, so the sign screen can offer either
     * position.
     */
    private void openSignActivity(Sign sign) {
        if (sign != null) {
            Intent intent = new Intent(this, ActivitySign.class);
            intent.putExtra("args_sign_id", sign.getId());
            intent.putExtra("args_sign_point_gps", tracker.getLastPoint());
            intent.putExtra("args_sign_point_cross", findLastTrackPoint());                       
            super.startActivity(intent);
        }
    }
    
    /**
     * The work item screen returns under 1006; onActivityResult then updates, removes or reloads
     * signs.
     */
    private void openWorkItem(WorkItem item) {
        Intent intent = new Intent(this, ActivityWorkItem.class);        
        intent.putExtra("id", item.getId());
        intent.putExtra("from_map", true);
        putLocationExtras(intent, tracker.getLastPoint()); 
        super.startActivityForResult(intent, 1006);
    }
    
    /**
     * Fills the coordinate and altitude rows, and with visible set in Track mode also the
     * recording statistics. Errors are logged so a failed update does not stop the caller.
     */
    private void updateTrackDisplay(TrackPoint point, TrackingData data, boolean visible) {                       
        if (!isInBackground) {
            try {
                TrackPoint cross = findLastTrackPoint();                                
                if (point != null) {      
                    // A point away from the map centre is replaced by the centre, so the rows
                    // describe what the cross points at. Without a centre (cross null), the given
                    // point stays.
                    if (!isPointValid(point, cross)) {
                        point = cross;
                    }                
                } else {
                    point = cross; 
                }
                if (point != null) {                         
                    double coordY = point.getLatitude();
                    double coordX = point.getLongitude();

                    Shared.CoordinatesType type = coordinatesType;
                    // EGSA only covers Greece; outside that area UTM is shown instead.
                    if (coordinatesType == Shared.CoordinatesType.EGSA) {
                        // Example: longitude 23.7, latitude 37.9 lies inside and stays EGSA;
                        // longitude 12 lies outside, so UTM is shown and the labels switch until a
                        // later point is back inside.
                        if ((coordX < 19) || (coordX > 30) || (coordY < 34) || (coordY > 43)) {
                            type = Shared.CoordinatesType.UTM;
                            updateCoordinateLabels(type);
                            coordinatesSwitched = true;
                        } else {
                            if (coordinatesSwitched) {
                                updateCoordinateLabels(type);
                                coordinatesSwitched = false;
                            }
                        }
                    }

                    if (type == Shared.CoordinatesType.UTM) {
                        if (status3Text != null) {
                            status3Text.setText(UtmFormat.formatUtm(coordY, coordX));
                        }
                    } else {
                        if (type == Shared.CoordinatesType.EGSA) {
                            CoordinateConverter converter = new CoordinateConverter();
                            CoordinateConverter.Cartesian result = converter.wgs84ToGrid(coordY, coordX);
                            if (result != null) {
                                // The grid result's x goes into coordY, and coordY fills
                                // status1Text. The grid y goes into coordX, and coordX fills
                                // status2Text.
                                coordY = result.x;
                                coordX = result.y;
                            }
                        }
                        if (status1Text != null) {
                            status1Text.setText(CoordinateFormat.formatCoordinate(coordinatesType, coordY, true));                        
                        }
                        if (status2Text != null) {
                            status2Text.setText(CoordinateFormat.formatCoordinate(coordinatesType, coordX, false));
                        }
                    }              

                    if (status4Text != null) {
                        int alt = (int) point.getAltitude();
                        // An altitude of 0 without hasAltitude leaves the row empty instead of
                        // showing 0.
                        if ((alt == 0) && (! point.hasAltitude())) {
                            status4Text.setText("");
                        } else {
                            status4Text.setText(alt + " " + TrackingData.getAltitudeUnit());
                        }
                    }

                    // In Track mode the shared labels point at the track panel: altitudeGainText
                    // shows the distance and altitudeLossText the ascent. Speeds get two decimals,
                    // altitudes and distance none.
                    if (visible && (mapMode == MapMode.Track)) {        
                        numberFormat.setMaximumFractionDigits(2);
                        numberFormat.setMinimumFractionDigits(2);

                        speedAvgText.setText(
                                numberFormat.format(data.getAverageSpeed()) + TrackingData.getSpeedUnit());
                        speedText.setText(
                                numberFormat.format(data.getMaxSpeed()) + TrackingData.getSpeedUnit());

                        numberFormat.setMaximumFractionDigits(0);
                        numberFormat.setMinimumFractionDigits(0);

                        altitudeLossText.setText(
                                numberFormat.format(data.getAscent()) + TrackingData.getAltitudeUnit());
                        maxAltitudeText.setText(numberFormat.format(data.getMaxAltitude()) + TrackingData.getAltitudeUnit());
                        minAltitudeText.setText(numberFormat.format(data.getMinAltitude()) + TrackingData.getAltitudeUnit());
                        altitudeGainText.setText(numberFormat.format(data.getDistanceValue()) + TrackingData.getDistanceUnit());
                    }
                }            
            } catch (Exception e) {
                AppBase.getInstance().getLogger().logException(e, ActivityMap.class);  
            }
        }
    }
    
    /**
     * The subject text goes in the message body, and the KML attachment holds every stored
     * waypoint plus the current point.
     */
    private void shareLocation(TrackPoint point, String subject) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/html");
        sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, super.getString(R.string.label_share_subject));
        sendIntent.putExtra(Intent.EXTRA_TEXT, subject);  
        
        WaypointList waypoints = WaypointList.loadAll();
        waypoints.add(new Waypoint(point));
        String fileName = ExchangeFormat.exportFile(Shared.ExchangeFile.KML,      
			new File(Storage.getRootDirectory()), null, waypoints, "my_position");
        
        Uri uri = Uri.fromFile(new File(fileName));
        sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
        super.startActivity(Intent.createChooser(sendIntent, super.getString(R.string.label_share_choose)));
    }
    
    /**
     * The drawer menu is built before the toggle. Lollipop and later get DrawerToggleModern, older
     * versions DrawerToggleLegacy, and the toggle also serves as the drawer's listener.
     */
    private void setupDrawer(ActionBar actionBar) {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerLayout.setScrimColor(ResourceUtils.getColor(this, R.color.nav_dim));
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        initSideMenu(actionBar);        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            drawerToggle = new DrawerToggleModern(this, drawerLayout);
        } else {
            drawerToggle = new DrawerToggleLegacy(this, drawerLayout);
        }
        drawerToggle.setListener(new DrawerToggle.DrawerListener() {
            @Override
            public void onItemPressed(int position, boolean first) {                
            }

            @Override
            public void onItemClicked(int position, boolean open) {
                onDrawerItemSelected(position, open);
            }                    
        });
        drawerLayout.setDrawerListener((DrawerLayout.DrawerListener) drawerToggle);
    }
    
    /**
     * The point extras are added only when a point exists; the centre extras are added only when
     * the centre can be read.
     */
    private void putLocationExtras(Intent intent, TrackPoint source) {
        if (source != null) {
            intent.putExtra("lat", source.getLatitude());
            intent.putExtra("lng", source.getLongitude());
            intent.putExtra("alt", source.getAltitude());                        
        } 
        
        TrackPoint crossPoint = findLastTrackPoint();
        if (crossPoint != null) {
            intent.putExtra("lat_cross", crossPoint.getLatitude()); 
            intent.putExtra("lng_cross", crossPoint.getLongitude());
        }
    }
    
    /**
     * Handles the launch or new-intent extras in a fixed order: adventure, POI id, POI name,
     * track, waypoint, route, file import, coordinates, boundary. Several can apply at once, and
     * the later animations may be dropped by the throttle.
     */
    private void readArguments(Bundle state) {
        if (state != null) {
            String filename;
            double lat, lon;
            long param = state.getLong("ADVENTURES_SOURCE", 0);                  
            if (param != 0) {
                startAdventure(param, state.getString("ADVENTURES_POI", ""));
            }
            // ADVENTURES_POI is read above as a string for startAdventure and here as a long.
            // Bundle returns the default when the stored type differs, so only one of the two
            // readings can take effect.
            param = state.getLong("ADVENTURES_POI", 0);
            if (param != 0) {
                loadPoi(param);
            }
            String poiName = state.getString("ADVENTURES_POI_STRING");
            if ((poiName != null) && (poiName.length() > 0)) {
                showPoi(new Poi(poiName));
            }
            param = state.getLong("TRACK_FOCUS");
            if (param > 0) {
                showTrack(param);
            }
            param = state.getLong("POINT_FOCUS");
            if (param > 0) {
                centerOnWaypoint(param);
            }            
            param = state.getLong("ROUTE_COMMAND");
            if (param > 0) {
                Route route = Route.getCurrent();
                if ((route == null) || (route.getId() != param)) {
                    route = new Route(param);
                }
                // The route is drawn on its own layer, which closeAdventure removes again.
                if (routeLayer == null && map != null) {
                    routeLayer = new RouteLayer(map);
                    map.j().add(routeLayer);
                }
                if (routeLayer != null) {
                    routeLayer.setRoute(route);
                }
                animateToBounds(1000, route.getBounds().padded(1.1));
            }
            filename = state.getString("FILE_OPEN");
            if ((filename != null) && (filename.length() > 0)) {
                importFile(filename);
            }
            lat = state.getDouble("args_lat");
            lon = state.getDouble("args_lng");
            // A zero latitude or longitude counts as absent. With an image resource the point
            // becomes a labelled POI; otherwise the map centres, with a zoom when args_zoom is
            // above 0.
            if ((lat != 0) && (lon != 0)) {
                int imgRes = state.getInt("args_img", 0);
                if (imgRes == 0) {
                    int zoom = state.getInt("args_zoom", 0);
                    if (zoom > 0) {
                        animateToCenterZoom(1000, new org.oscim.core.c(lat, lon), zoom);
                    } else {
                        animateToCenter(1000, new org.oscim.core.c(lat, lon));
                    }
                } else {
                    String message = state.getString("args_name", "");
                    Poi poi = Poi.createPoi(message, lat, lon, imgRes);
                    showPoi(poi);
                }
            }
            applyBoundary(state);
        }
    }
    
    /**
     * The dialog lists the adventures with the last fix for distances, and the choice starts
     * tracking through onAdventureChosen.
     */
    private void selectAdventure(final ArrayList<Adventure> list) {        
        if (list != null) {
            final AdventureSelectDialog dialog = new AdventureSelectDialog();
            dialog.setAdventures(list, tracker.getLastPoint());            
            dialog.setListener(new AdventureSelectDialog.AdventureSelectListener() {
                
                @Override
                public void onAdventureSelected(Adventure adventure) {        
                    onAdventureChosen(adventure);
                }                
            });
            dialog.show(super.getFragmentManager(), "SelectAdventure");
        }
    }
    
    /**
     * One adventure is offered by name and started directly on yes; several are counted in the
     * message and yes opens the list.
     */
    private void confirmTracking(final ArrayList<Adventure> list, boolean pending) {
        if (list != null) {
            boolean multiple = (list.size() > 1);
            String message;
            if (multiple) {
                message = super.getString(R.string.msg_tracking_available_adventures, 
                        Integer.toString(list.size()));
            } else {
                message = super.getString(R.string.msg_tracking_available_adventure,
                        list.get(0).getName());
            }
            final ConfirmDialog dialog = new ConfirmDialog();
            dialog.setMessage(message, R.string.label_yes, R.string.label_no);
            dialog.setOptions(true, true);
            final boolean showList = multiple;
            dialog.setListener(new ConfirmDialog.ConfirmListener() {
                @Override
                public void onYes() {
                    if (showList) {
                        selectAdventure(list);
                    } else {
                        onAdventureChosen(list.get(0));
                    }
                    dismissProgress();
                }

                @Override
                public void onNo() {
                    dismissProgress();
                }

                @Override
                public void onCancel() {
                }

                // The dialog's option switches the periodic nearby search. Turning it off calls
                // stopTimeReceiver(true), which blocks re-registration from then on.
                @Override
                public void onOptionChanged(boolean confirmed) {
                    if (confirmed) {
                        registerTimeReceiver();
                    } else {
                        stopTimeReceiver(true);
                    }
                }
            });
            dialog.show(super.getFragmentManager(), "SelectAdventureMsg");
            // Kept so dismissProgress can close it from the buttons or from onTimeTick.
            progressDialog = dialog;
            // Half a second after the dialog opens, notifyInstance reloads the track overlay.
            new Handler().postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        notifyInstance();
                    }
                },
                500);    
            // pending, which is true for the automatic search, adds a short vibration and the
            // notification sound, as the preferences allow.
            if (pending) {                    
                Preferences preferences = Preferences.getInstance();
                if (preferences.isGpsNavigationVibrate()) {
                    Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    vibrator.vibrate(new long[] {0, 250}, -1);                    
                }
                if (preferences.isGpsNavigationSound()) {
                    RingtoneUtils.play(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));                    
                }
            }
        }
    }
    
    private void initMap(MapView mapView) {
        map = mapView.a();        
        org.oscim.core.e center = Preferences.getMapCenter();
        // A stored position with non-zero g() and h() is applied at once. Otherwise a stored
        // adventure boundary is animated to 1 s later, and with neither the map keeps its default.
        if ((center.g() != 0) && (center.h() != 0)) {
            map.a(center);
            centeredOnFix = true;
        } else {
            final GeoBounds bounds = Preferences.getInstance().getAdventureBoundary();                
            if (bounds != null) {                                            
                centeredOnFix = true;        
                new Handler().postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    centeredOnFix = true;  
                                    map.k().animateTo(1000, bounds);
                                }
                            });
                        }
                    }, 1000);                
            }
        }
    }
    
    /**
     * a(false) runs before removal, and failures from either call are ignored, so a layer that is
     * already gone can be passed safely.
     */
    private void removeLayer(org.oscim.layers.d layer) {
        if (layer != null) {
            try {
                layer.a(false);
                map.j().remove(layer);
            } catch (Exception e) {
                // Ignore errors when removing layer.
            }
        }
    }

    /**
     * After a successful import the overlay and waypoint layers reload, and the map animates to
     * the imported extent when there is one.
     */
    private void applyDownload(boolean success, final GeoBounds bounds) {
        if (success) {
            if (trackOverlayLayer != null) {
                trackOverlayLayer.reload();
            }
            if (pointLayer != null) {
                pointLayer.reload();
            }
            if (bounds != null) {
                map.k().animateTo(bounds);
            }
        }
    }

    /**
     * Only for registered apps. Start and start-adventure show when idle, the latter only with a
     * shown adventure; stop shows while recording, and pause or resume depending on paused.
     */
    private void updateTrackingMenu(boolean tracking, boolean paused) {
        if (AppBase.isRegistered()) {
            floatingMenu.setItemVisible(R.id.action_tracking_start, !tracking);
            floatingMenu.setItemVisible(R.id.action_tracking_start_adventure, !tracking && (adventureId != 0));
            floatingMenu.setItemVisible(R.id.action_tracking_stop, tracking);
            floatingMenu.setItemVisible(R.id.action_tracking_pause, tracking && !paused);
            floatingMenu.setItemVisible(R.id.action_tracking_resume, tracking && paused);
            floatingMenu.refresh();
        }
    }

    private void updateActivityTypes(TrackingActivity.ActivityType[] types) {
        if (AppBase.getInstance().isActivityTypesEnabled()) {
            TrackingActivity.ActivityType type = Preferences.getInstance().getActivityType();
            drawerUpdating = true;
            if (types.length == 0) {
                DrawerOptions options = TrackingActivity.getOptions(type);
                activityTypeItem.setOptions(new DrawerOptionsAdapter(this, options), options.getSelectedIndex());
            } else {
                DrawerOptions options = TrackingActivity.getOptionsFor(types, type);
                activityTypeItem.setOptions(new DrawerOptionsAdapter(this, TrackingActivity.getOptionsFor(types, type)), options.getSelectedIndex());
            }
            drawerUpdating = false;
        }
    }

    private boolean setStatisticsType(Shared.StatisticsType type) {
        statisticsType = type;
        Preferences.getInstance().setStatisticsType(type);
        // All three panels are hidden first and at most one is shown again. A type not listed leaves
        // all three hidden.
        statusPanel.setVisibility(View.INVISIBLE);
        gpsStatus.setVisibility(View.INVISIBLE);
        statisticsStatus.setVisibility(View.INVISIBLE);
        if (type == Shared.StatisticsType.TypeA) {
            statusPanel.setVisibility(View.VISIBLE);
        } else if (type == Shared.StatisticsType.TypeB) {
            gpsStatus.setVisibility(View.VISIBLE);
        } else if (type == Shared.StatisticsType.TypeC) {
            statisticsStatus.setVisibility(View.VISIBLE);
        }
        return true;
    }

    /**
     * Offers tracking of the adventure when Adventure.isNear accepts the point with 1000; menus
     * and bubbles are closed first. Returns whether the offer was shown.
     */
    private boolean showAdventureNear(Adventure adventure, TrackPoint point) {
        boolean shown = false;
        if (point != null && adventure != null && adventure.isNear(point, 1000.0)) {
            hidePopups();
            ArrayList<Adventure> list = new ArrayList<>();
            list.add(adventure);
            confirmTracking(list, false);
            shown = true;
        }
        return shown;
    }

    /**
     * Searches the adventure's records for a POI whose external id equals poiId and centres on it
     * without adding a marker. An empty or null id finds nothing.
     */
    private boolean showPoiById(Adventure adventure, String poiId) {
        boolean shown;
        if (adventure == null) {
            shown = false;
        } else if (poiId != null && poiId.length() != 0) {
            Poi poi = null;
            for (AdventureRecord record : adventure.getRecords()) {
                Iterator<Poi> iterator = record.getPois().iterator();
                // Within one record the first match ends the scan; a later record with a match
                // replaces it, and a record without one keeps it.
                while (true) {
                    Poi candidate;
                    if (iterator.hasNext()) {
                        candidate = iterator.next();
                        if (!candidate.getExternalId().equals(poiId)) {
                            continue;
                        }
                    } else {
                        candidate = poi;
                    }
                    poi = candidate;
                    break;
                }
            }
            if (poi == null) {
                shown = false;
            } else {
                showPoiAt(poi, 1000, false);
                shown = true;
            }
        } else {
            shown = false;
        }
        return shown;
    }

    /**
     * Measures from point to the set target, which wins over the target argument. It writes the
     * distance label and returns whether the point counts as close to the target.
     */
    private boolean updateDistance(TrackPoint point, TrackPoint target) {
        boolean close = false;
        if (!distanceDisabled) {
            TrackPoint selected = trackPointLayer.getTrackPoint();
            if (selected != null) {
                target = selected;
            }
            if (point != null && target != null) {
                // With d() returning 16, the close threshold is −(16 − 21) × 5 = 25; with 19 it is
                // 10.
                float distanceTo = point.distanceTo(target);
                // The "close" threshold grows as the map zooms out
                close = distanceTo <= -(map.h().d() - 21) * 5;
                if (distanceTo > 0.0F) {
                    numberFormat.setMaximumFractionDigits(0);
                    numberFormat.setMinimumFractionDigits(0);
                    String units = TrackingData.getDistanceUnit();
                    int unitSize;
                    if (TrackingData.getUnitType() == TrackingData.UnitType.Metric) {
                        unitSize = 1000;
                    } else {
                        unitSize = 5280;
                    }
                    // Metric distances above 1000 and others above 5280 are divided by that size
                    // and shown with two decimals and the long unit: 2500 metric becomes 2.50.
                    if (distanceTo > unitSize) {
                        distanceTo /= (float) unitSize;
                        numberFormat.setMaximumFractionDigits(2);
                        numberFormat.setMinimumFractionDigits(2);
                        units = TrackingData.getLongDistanceUnit();
                    }
                    if (distanceText != null) {
                        distanceText.setText(numberFormat.format(distanceTo) + units);
                    }
                }
            }
        }
        return close;
    }

    private boolean checkAdventuresAt(boolean forceTracking, TrackPoint point) {
        setSimulating(false);
        return findNearAdventures(forceTracking, point);
    }

    private void enableScreenOn() {
        // Above SDK 16 the window flag FLAG_KEEP_SCREEN_ON is used. It needs no release, unlike the
        // wake lock below.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else if (wakeLock == null) {
            // Older devices keep the screen on through a wake lock
            wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, getClass().getName());
            wakeLock.acquire();
        }
    }

    private void clearScreenOnAsync() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ActivityMap.this.clearScreenOn();
            }
        });
    }

    /**
     * Undoes enableScreenOn by the same version split: the window flag on newer versions, the wake
     * lock on older ones.
     */
    private void clearScreenOn() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    private void createTracker() {
        // compassOverlay and liveTrackLayer are passed as they are at this call, so they must be
        // created first.
        tracker = new Tracker(this, compassOverlay, liveTrackLayer);
    }

    /**
     * Also brings the floating menu's recording items in line with the tracker, so it needs both
     * the tracker and the floating menu to exist.
     */
    private void refreshDrawer() {
        drawerAdapter.notifyDataSetChanged();
        updateTrackingMenu(tracker.isTracking(), tracker.isPaused());
    }

    /**
     * Only a GPS-provider fix counts; a network fix shows the wait message. Without a tracker it
     * returns false silently.
     */
    private boolean hasGpsFix() {
        boolean hasFix = false;
        if (tracker != null) {
            TrackPoint point = tracker.getLastPoint();
            if (point != null && point.getProvider().equals(LocationManager.GPS_PROVIDER)) {
                hasFix = true;
            } else {
                showMessageDialog(super.getString(R.string.msg_wait_for_gps_fix));
            }
        }
        return hasFix;
    }

    /**
     * With signs enabled, a project must be selected first. A running recording is stopped before
     * the free one starts. true is returned in every case, so the menu treats the item as handled.
     */
    private boolean onStartTracking() {
        if (Shared.AppConfig.isSupportsSigns() && Work.getCurrent() == null) {
            showMessageDialog(super.getString(R.string.msg_select_project));
        } else if (hasGpsFix()) {
            if (tracker.isTracking()) {
                onStopTracking();
            }
            startTracking(null, 0);
            floatingMenu.setIcon(R.id.action_tracking_stop, R.drawable.ic_float_menu_stop);
            refreshMenu();
        }
        return true;
    }

    /**
     * Without a shown adventure, the nearby search runs on a worker thread and offers what it
     * finds. With one, that adventure is loaded and tracked from its nearest start.
     */
    private boolean onStartAdventure() {
        if (Shared.AppConfig.isSupportsSigns() && Work.getCurrent() == null) {
            showMessageDialog(super.getString(R.string.msg_select_project));
        } else if (hasGpsFix()) {
            if (tracker.isTracking()) {
                onStopTracking();
            }
            AdventureList adventures = new AdventureList();
            if (adventureId == 0L) {
                workerThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ActivityMap.this.findNearAdventures(false, null);
                    }
                });
                workerThread.start();
            } else {
                Adventure adventure = adventures.load(adventureId);
                if (adventure == null) {
                    return true;
                }
                startTracking(adventure, -1);
            }
            floatingMenu.setIcon(R.id.action_tracking_stop, R.drawable.ic_float_menu_stop_adventure);
            refreshMenu();
        }
        return true;
    }

    /**
     * Ends the recording, lets the adventure markers and the track overlay back when no adventure
     * is shown, and hides the goto pointer layer.
     */
    private boolean onStopTracking() {
        tracker.stopRecording(false);
        adventureStarted = false;
        if (adventureId == 0L) {
            adventureItemLayer.a(true);
        }
        if (trackOverlayLayer != null) {
            trackOverlayLayer.a(true);
        }
        refreshMenu();
        directionsLayer.a(false);
        return true;
    }

    /**
     * The compass is switched off for the animation and its previous mode is restored 1 s later by
     * setCompassModeDelayed. stopMapAnimation opens the throttle window so the request is not
     * dropped.
     */
    private boolean centerOnLocation() {
        TrackPoint point = null;
        if (tracker != null) {
            point = tracker.getLastPoint();
        }
        if (point != null) {
            stopMapAnimation();
            Compass.Mode mode = compass.getMode();
            if (mode != Compass.Mode.OFF) {
                compass.setMode(Compass.Mode.OFF);
            }
            org.oscim.core.e position = map.h();
            if (point != null) {
                position.a(point.toGeoPoint());
            }
            animateToViewport(1000L, position);
            setCompassModeDelayed(mode);
            // With no selected point the distance label is removed.
            if (trackPointLayer.getTrackPoint() == null) {
                distanceText.setVisibility(View.GONE);
            }
        }
        return true;
    }

    /**
     * The map centre as a TrackPoint, or null when it cannot be read.
     */
    private synchronized TrackPoint findLastTrackPoint() {
        return findTrackPoint(null);
    }

    private void dismissAlertDialog() {
        if (alertDialog != null) {
            alertDialog.dismiss();
            alertDialog = null;
        }
    }

    /**
     * Rebuilt by updateMapMenu on every map switch, because the legend entry depends on the tile
     * source's cache name. The activity-type selector appears only on devices with GPS.
     */
    private void buildDrawerMenu() {
        boolean showLinks = Shared.AppConfig.getAppType() != Shared.AppType.Ubicarta;
        boolean showSigns = Shared.AppConfig.isSupportsSigns() && Shared.AppConfig.getSignType() != Sign.Type.Simple;
        ArrayList<DrawerItem> list = new ArrayList<>();
        list.add(new DrawerActionItem(R.id.action_data, R.drawable.ic_menu_data, R.string.menu_data));
        list.add(new DrawerActionItem(R.id.action_favorites, R.drawable.ic_action_favorites, R.string.action_favorites));
        list.add(new DrawerActionItem(R.id.action_nearme, R.drawable.ic_menu_nearme, R.string.action_nearme));
        if (showSigns) {
            list.add(new DrawerActionItem(R.id.action_signs, R.drawable.ic_menu_sign, R.string.action_signs));
        }
        list.add(new DrawerHeaderItem(R.string.prefs_map));
        list.add(new DrawerActionItem(R.id.action_maps, R.drawable.ic_menu_map, R.string.menu_map_source));
        if (mapConfig != null && mapConfig.getCacheName().startsWith("tn")) {
            list.add(new DrawerActionItem(R.id.action_legend, R.drawable.ic_menu_legend, R.string.action_legend));
        }
        if (AppBase.hasGps()) {
            list.add(new DrawerHeaderItem(R.string.menu_tracking_header));
            DrawerOptions options = TrackingActivity.getOptions(Preferences.getInstance().getActivityType());
            activityTypeItem = new DrawerSelectorItem(new DrawerOptionsAdapter(this, options), options.getSelectedIndex());
            activityTypeItem.setListener(new DrawerSelectorItem.Listener() {
                @Override
                public void onSelected(DrawerOptionsAdapter adapter, int position) {
                    // drawerUpdating keeps the programmatic selection of updateActivityTypes from
                    // being saved as the user's choice.
                    if (!ActivityMap.this.drawerUpdating) {
                        DrawerOption item = (DrawerOption) adapter.getItem(position);
                        if (item != null) {
                            int id = item.getId();
                            Preferences.getInstance().setActivityType(TrackingActivity.ActivityType.fromId(id));
                        }
                    }
                }
            });
            list.add(activityTypeItem);
        }
        list.add(new DrawerHeaderItem(R.string.menu_utils_header));
        list.add(new DrawerActionItem(R.id.action_settings, R.drawable.ic_menu_settings, R.string.menu_settings));
        if (showLinks && Shared.AppConfig.getProviderType() != Shared.ProviderType.Api) {
            list.add(new DrawerActionItem(R.id.action_help, R.drawable.ic_float_menu_help, R.string.action_help));
            list.add(new DrawerActionItem(R.id.action_sollerix, R.drawable.ic_menu_sollerix, R.string.sollerix));
        }
        drawerAdapter = new DrawerAdapter(getApplicationContext(), list, true);
        drawerList.setAdapter(drawerAdapter);
    }

    /**
     * Shows the share item once; later calls find it visible and skip the refresh.
     */
    private void showShareLocation() {
        if (!floatingMenu.isItemVisible(R.id.action_share_location)) {
            floatingMenu.setItemVisible(R.id.action_share_location, true);
            floatingMenu.refresh();
        }
    }

    /**
     * Items added with false are those whose visibility updateTrackingMenu and showShareLocation
     * set later. The Simple sign type replaces the share item with the work-item sign item.
     */
    private void buildFloatingMenu() {
        boolean simpleSigns = Shared.AppConfig.isSupportsSigns() && Shared.AppConfig.getSignType() == Sign.Type.Simple;
        floatingMenu = new FloatingMenu(this);
        if (AppBase.hasGps()) {
            floatingMenu.addItem(R.id.action_location_center, R.drawable.ic_float_menu_location_center);
            floatingMenu.addItem(R.id.action_tracking_start_adventure, R.drawable.ic_float_menu_play_adventure, false);
            floatingMenu.addItem(R.id.action_tracking_start, R.drawable.ic_float_menu_play);
        }
        floatingMenu.addItem(R.id.action_tracking_stop, R.drawable.ic_float_menu_stop, false);
        floatingMenu.addItem(R.id.action_tracking_pause, R.drawable.ic_float_menu_pause, false);
        floatingMenu.addItem(R.id.action_tracking_resume, R.drawable.ic_float_menu_resume, false);
        if (simpleSigns) {
            floatingMenu.addItem(R.id.action_add_workitem_sign, R.drawable.ic_float_menu_workitem_sign);
            floatingMenu.addItem(R.id.action_add_point, R.drawable.ic_float_menu_point_add);
        } else {
            floatingMenu.addItem(R.id.action_add_point, R.drawable.ic_float_menu_point_add);
            floatingMenu.addItem(R.id.action_share_location, R.drawable.ic_menu_share, false);
        }
        floatingMenu.setListener(new FloatingMenu.Listener() {
            @Override
            public void onExpand() {
                ActivityMap.this.drawerLayout.closeDrawers();
                ActivityMap.this.popupMenu.dismiss();
                MapBubble.hideAll();
            }

            @Override
            public void onItemClick(int itemId) {
                ActivityMap.this.handleMenuAction(itemId);
            }
        });
        floatingMenu.refresh();
    }

    private boolean openNearMe() {
        Intent intent = new Intent(this, ActivityFavorites.class);
        intent.putExtra("is_near", true);
        super.startActivity(intent);
        return true;
    }

    /**
     * Turns the compass off in the preferences as well, applies the two map.i() resets and zeroes
     * the compass rotation. Only the first call refreshes the menus.
     */
    private void resetNorth() {
        Compass.Mode mode = Compass.Mode.OFF;
        compass.setMode(mode);
        Preferences.getInstance().setCompassMode(mode);
        map.i().a(0.0);
        map.i().b(0.0F);
        compass.setRotation(0.0F, 0.0F);
        if (!northUp) {
            northUp = true;
            northUpMenuPending = true;
            rotationMenuPending = true;
            refreshMenu();
        }
    }

    private boolean openDeveloperPage() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse("https://play.google.com/store/apps/dev?id=DEVELOPER_ID"));
        startActivity(intent);
        return true;
    }

    private boolean showHelp() {
        HelpLauncher.open(this);
        return true;
    }

    private boolean showGuide() {
        HelpLauncher.open(this);
        return true;
    }

    /**
     * Works only when the preferences report a connection; the download itself is decided in
     * checkMapDownload(true).
     */
    private boolean openMapDownload() {
        if (Preferences.getInstance().isConnected()) {
            checkMapDownload(true);
        }
        return true;
    }

    /**
     * Restarts the 5 s timer on each call, so the panel stays until 5 s after the latest message.
     */
    private void scheduleHide() {
        hideHandler.removeCallbacks(hideRunnable);
        hideHandler.postDelayed(hideRunnable, 5000L);
    }

    /**
     * The distance label stays hidden during a simulation. Without a target it appears for 5 s and
     * is hidden again by distanceRunnable; with a target it stays.
     */
    private void showDistanceIfNeeded() {
        if (adventureSource != null && adventureSource.isActive()) {
            distanceText.setVisibility(View.INVISIBLE);
        } else if (showDistance && tracker != null && (adventureId == 0L || tracker.isTracking()) && tracker.getLastPoint() != null) {
            distanceText.setVisibility(View.VISIBLE);
            if (trackPointLayer.getTrackPoint() == null) {
                distanceHandler.removeCallbacks(distanceRunnable);
                distanceHandler.postDelayed(distanceRunnable, 5000L);
            }
        }
    }

    /**
     * A POI whose external id parses to a linked POI with a display name opens the link screen at
     * its position. Any other POI shows an info dialog with its name and the display name built
     * from its coordinates.
     */
    private void showPoiInfo() {
        hidePopups();
        if (currentPoi != null) {
            HtmlPoi link = HtmlPoi.parse(currentPoi.getExternalId());
            if (link != null && link.hasDisplayName()) {
                Intent intent = new Intent(this, ActivityLinkPoi.class);
                intent.putExtra("poi_id", link.getPoiId());
                intent.putExtra("args_lat", link.getLatitude());
                intent.putExtra("args_lng", link.getLongitude());
                intent.putExtra("args_hide_menu", true);
                super.startActivity(intent);
            } else {
                PoiInfoDialog dialog = new PoiInfoDialog();
                dialog.setContent(currentPoi.getName(), new HtmlPoi(currentPoi.getLatitude(), currentPoi.getLongitude(), currentPoi.getExternalId()).getDisplayName());
                dialog.show(super.getSupportFragmentManager(), "MapPoi");
            }
        }
    }

    /**
     * Raster maps have no theme. Vector maps load the stored theme with the stored font scale.
     */
    private void applyMapTheme() {
        if (mapConfig != null && mapConfig.getMapType() != Shared.MapType.Raster) {
            org.oscim.theme.b theme = org.oscim.theme.g.a(Preferences.getInstance().getVectorMapTheme());
            theme.a(Preferences.getInstance().getVectorFontScale());
            map.a(theme, true);
        }
    }

    /**
     * Without all app flags, nothing is built and map stays null, which many methods test for.
     */
    private void initLayers() {
        AppBase app = AppBase.getInstance();
        if (!app.hasAllFlags()) return;

        // set up the map view
        mapView = (MapView) super.findViewById(R.id.mapView);
        initMap(mapView);
        loadMap(Preferences.getActiveTileSource());

        // Default symbol of the adventure markers; each AdventureItem later gets its own.
        MarkerSymbol symbol = SvgBitmap.createMarkerSymbol(null, SvgBitmap.ViewType.Map);
        startMarker = createMarkerSymbol("adventures/flag_start", MarkerSymbol.HotspotPlace.LOWER_LEFT_CORNER);
        endMarker = createMarkerSymbol("adventures/flag_stop", MarkerSymbol.HotspotPlace.LOWER_LEFT_CORNER);

        adventureCompassLayer = new AdventureInfoLayer(map);
        map.j().add(adventureCompassLayer);

        trackOverlayLayer = new TrackOverlayLayer(map);
        map.j().add(trackOverlayLayer);

        gridLayer = new org.oscim.layers.g(map, -4802893, 2.4F, 12);
        map.j().add(gridLayer);

        selectionLayer = new SelectionLayer(map);
        map.j().add(selectionLayer);

        adventureItemLayer = new AdventureItemLayer<>(map, symbol, itemListener);
        // The item layer starts empty; refreshLayers and AdventureLoader fill it.
        ArrayList<org.oscim.layers.marker.c> itemList = new ArrayList<>();
        adventureItemLayer.setItems(itemList);
        map.j().add(adventureItemLayer);

        SiteLayer siteLayer = new SiteLayer<>(mapView, siteListener);
        map.j().add(siteLayer);

        adventureLayer = new AdventureLayer(map);
        // It is enabled only while an adventure is shown; back and the hide button rely on that.
        adventureLayer.a(false);
        map.j().add(adventureLayer);

        liveTrackLayer = new LiveTrackLayer(map);
        map.j().add(liveTrackLayer);

        pointLayer = new ItemMarkerLayer<>(map, new WaypointIcons(this, false), pathListener);
        map.j().add(pointLayer);

        markerLayer = new PoiLayer<>(mapView, overlayListener);
        map.j().add(markerLayer);

        trackPointLayer = new TrackLayer<>(mapView, routeMarkerListener);
        map.j().add(trackPointLayer);

        poiLayer = new PoiMarkerLayer<>(mapView, poiMarkerListener);
        map.j().add(poiLayer);

        if (Shared.AppConfig.isSupportsSigns()) {
            if (Shared.AppConfig.getSignType() == Sign.Type.Simple) {
                signLayer = new SignMarkerLayer<>(mapView, signListener);
                map.j().add(signLayer);
            }
            overlayLayer = new SignLayer<>(mapView, layerListener);
            map.j().add(overlayLayer);
        }

        mapSelection = new MapSelection();
        mapSelection.attach(mapView);

        // The goto pointer layer starts with a(false), and onDirections sets it while the tracker
        // reports Initializing or TrackingOut.
        directionsLayer = new LocationLayer(this,
                AndroidGraphics.drawableToBitmap(getResources(), R.drawable.ic_pointer_goto));
        directionsLayer.a(false);
        map.j().add(directionsLayer);

        compass = new Compass(this, map);
        compass.setMode(Preferences.getInstance().getCompassMode());
        View compassView = compass.getView();
        compassView.setTag(InfoPanel.Compass);
        compassView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityMap.this.showCompassMenu();
            }
        });
        // The compass shows over the map at the top right, below the adventure info.
        RelativeLayout.LayoutParams compassParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        compassParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        compassParams.addRule(RelativeLayout.BELOW, R.id.frameAdventureInfo);
        ((RelativeLayout) super.findViewById(R.id.frameControlsTop)).addView(compassView, compassParams);
        // The compass layers are added last. showAdventure2 inserts tapLayer at size − 3, just
        // before directionsLayer, which holds as long as nothing is appended after them
        // (readArguments can append routeLayer).
        compassOverlay = new CompassLayer(map, compass);
        map.j().add(compassOverlay);
        map.j().add(compass);

        // listen for map events and input
        map.k.a(this);
        map.l_2.a(this);

        // The first content pass: saved waypoints, then work-item signs after 250 ms. After that
        // come an empty adventure panel, the centre coordinates, and the background load of the
        // adventure markers.
        pointLayer.reload();

        refreshWorkItemLayer();

        showAdventure(null, false);
        createTrackMarker(null, false);
        refreshLayers();
    }

    /**
     * On Android 6 and later, a missing phone-state permission counts as no SIM. Any security
     * error does too, so shareCurrentPosition goes straight to the share chooser.
     */
    private boolean hasSimCard() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (super.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) return false;
        }
        TelephonyManager telephonyManager = (TelephonyManager) super.getSystemService(Context.TELEPHONY_SERVICE);
        // From API 29 the serial number needs a privileged permission; without it there is no SIM to offer.
        try {
            final String simNumber = telephonyManager.getSimSerialNumber();
            return simNumber != null && simNumber.length() != 0;
        } catch (SecurityException e) {
            return false;
        }
    }

    /**
     * Request code 1001 brings back the chosen map name, which onActivityResult passes to loadMap.
     */
    private boolean showSelectMap() {
        super.startActivityForResult(new Intent(this, ActivitySelectMap.class), 1001);
        return true;
    }

    private boolean showProfiles() {
        super.startActivity(new Intent(this, ActivityProfiles.class));
        return true;
    }

    private boolean showData() {
        super.startActivityForResult(new Intent(this, ActivityData.class), 1004);
        return true;
    }

    private boolean showPreferences() {
        super.startActivityForResult(new Intent(this, ActivityPreference.class), 1003);
        return true;
    }

    private void doNothing() {}

    /**
     * Redraws the map and updates the target button; without a map, nothing happens.
     */
    private void refreshMapOverlays() {
        if (map != null) {
            refreshMap(false);
            updateTargetButton();
        }
    }

    /**
     * Full refresh after settings or data changes: tracks, POI markers of markerLayer, the
     * adventure markers (reloaded in the background), the poiLayer markers and the map.
     */
    private void refreshAll() {
        refreshTrackOverlay();
        refreshAdventurePoints();
        refreshLayers();
        refreshPoiMarkers();
        refreshMapOverlays();
    }

    private void refreshTrackOverlay() {
        if (trackOverlayLayer != null) {
            trackOverlayLayer.reload();
        }
    }

    private void refreshAdventurePoints() {
        if (markerLayer != null) {
            markerLayer.redraw();
        }
    }

    /**
     * Empties the adventure markers and the compass layer, then starts a background load whose
     * result showAdventureSelection adds. Without a map no load starts, so the layers stay empty.
     */
    private void refreshLayers() {
        if (adventureItemLayer != null) {
            adventureItemLayer.clear();
        }
        if (adventureCompassLayer != null) {
            adventureCompassLayer.a(false);
            adventureCompassLayer.clear();
        }
        if (map != null) {
            new AdventureLoader(this).startLoading();
        }
    }

    /**
     * Copies the current map position into a new object through map.i().d(...) and stores it.
     * initMap and showBounds read the stored position back.
     */
    private void saveMapPosition() {
        if (map != null) {
            org.oscim.core.e position = new org.oscim.core.e();
            map.i().d(position);
            Preferences.setMapPosition(position);
        }
    }

    /**
     * Run 500 ms after onResume. The tracker reconnects its view and, during a recording, the
     * latest point is applied at once; errors are logged.
     */
    private void resumeTracking() {
        if (tracker != null) {
            try {
                tracker.resumeView();
                if (tracker.isTracking()) {
                    updateLocation(tracker.getLastPoint());
                }
            } catch (Exception e) {
                AppBase.getInstance().getLogger().logException(e, getClass());
            }
        }
    }

    /**
     * Teardown order: location updates and tracker first, then layer contents, then the map
     * listeners before the map calls, the map view, the remaining layers, the screen-on state,
     * pending timers and the hooks.
     */
    private void releaseMap() {
        stopLocationUpdates();
        if (tracker != null) {
            tracker.destroy();
            tracker = null;
        }
        if (trackOverlayLayer != null) {
            trackOverlayLayer.clearTracks();
            trackOverlayLayer = null;
        }
        if (pointLayer != null) {
            pointLayer.clearItems(false);
            pointLayer = null;
        }
        if (markerLayer != null) {
            markerLayer.clear(true);
            markerLayer = null;
        }
        if (poiLayer != null) {
            poiLayer.clearItems();
            poiLayer = null;
        }
        if (map != null) {
            // The activity is unregistered before the map objects are released, so no callback
            // reaches a half-released map.
            map.k.b(this);
            map.l_2.b(this);
            removeMapCallbacks();
            map.g();
            map.f();
            map = null;
        }
        if (mapView != null) {
            mapView.onPause();
            mapView = null;
        }
        if (adventureItemLayer != null) {
            adventureItemLayer.clear();
            adventureItemLayer = null;
        }
        if (adventureCompassLayer != null) {
            adventureCompassLayer.clear();
            adventureCompassLayer = null;
        }
        if (currentPoi != null) {
            currentPoi = null;
        }
        clearScreenOn();
        stopTimers();
        ActivityHooks.unregister(this);
        if (AdventureLoader.owner == this) {
            AdventureLoader.owner = null;
        }
        instance = null;
    }

    private void cancelAdventureSelection() {
        if (!adventureStarted && !isSimulating && mapMode != MapMode.Track) {
            adventureButton.setChecked(false);
            setMapMode(MapMode.None);
            selectAdventure((Adventure) null);
            closeAdventure();
        }
    }

    private void toggleCardPanel() {
        setInfoPanelExpanded(cardPanel.getVisibility() == View.VISIBLE);
    }

    /**
     * Refused while an adventure is tracked or simulated. Otherwise the adventure's layers, route
     * and flags are removed, the general markers come back, adventureId goes to 0, and the markers
     * reload 1 s later.
     */
    private void closeAdventure() {
        if (!adventureStarted && !isSimulating) {
            adventureButton.setChecked(false);
            if (adventureLayer != null) {
                adventureLayer.clear();
                adventureLayer.a(false);
            }
            if (routeLayer != null) {
                routeLayer.a(false);
                map.j().remove(routeLayer);
            }
            // the start and end flags of the adventure that was shown
            if (tapLayer != null) {
                map.j().remove(tapLayer);
                tapLayer = null;
            }
            adventureItemLayer.a(true);
            map.a(true);
            routeLayer = null;
            adventureId = 0L;
            adventureCompassLayer.a(true);
            refreshMenu();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ActivityMap.this.refreshLayers();
                }
            }, 1000L);
        }
    }

    /**
     * Used by the hardware menu key through onKeyDown.
     */
    private void toggleDrawer() {
        if (drawerLayout.isDrawerOpen(contentFrame)) {
            drawerLayout.closeDrawer(contentFrame);
        } else {
            drawerLayout.openDrawer(contentFrame);
        }
    }

    /**
     * Stores the map position and resets the list positions of the adventure and POI screens to
     * the top before finishing. The screen-on state is cleared because updateWakeState(true)
     * ignores recording and simulation.
     */
    private void exitApp() {
        exiting = true;
        updateWakeState(true);
        saveMapPosition();
        super.onBackPressed();
        Preferences preferences = Preferences.getInstance();
        preferences.setListItemIndex(ActivityAdventures.class.getSimpleName(), 0);
        preferences.setListItemIndex(ActivityPois.class.getSimpleName(), 0);
        if (tracker != null) {
            tracker.pauseView();
        }
        super.finish();
        // The back transition applies inside a plugin or a non-main app; outside a plugin, caches
        // are scheduled for clearing.
        if (AppBase.isPlugin() || !AppBase.isMainApp()) {
            super.overridePendingTransition(R.anim.back_left, R.anim.back_right);
        }
        if (!AppBase.isPlugin()) {
            activityVisible = false;
            AppBase.getInstance().scheduleClearCaches();
        }
    }

    /**
     * One button for three cases: a recording is stopped together with any simulation, a running
     * simulation is stopped, and otherwise a simulation starts.
     */
    private void toggleEmulation() {
        if (tracker.isTracking()) {
            onStopTracking();
            stopEmulationOnUi();
        } else if (adventureSource != null && adventureSource.isRunning()) {
            stopEmulationOnUi();
        } else {
            startEmulation();
        }
        refreshMenu();
    }

    /**
     * Needs a shown adventure. The simulation gets its own marker layer, the step panel shows step
     * 0, and an AdventureSource starts feeding positions. The recording items are disabled until
     * stopEmulation.
     */
    private void startEmulation() {
        resetInfoPanel();
        if (adventureId != 0L) {
            statusPanel.setVisibility(View.INVISIBLE);
            isSimulating = true;
            Adventure adventure = new Adventure(adventureId);
            currentAdventure = adventure;
            Shared.lockOrientation(this);
            lastAngle = 16;
            int activityId = adventure.getActivityType().getId();
            // Activity ids 31 to 69 get the higher floor of 17; every other id keeps 16.
            if (activityId > 30 && activityId < 70) {
                lastAngle = 17;
            }
            autoZooming = true;
            setControlsEnabled(false);
            refreshMenu();
            emulationLayer = new AdventureMarkerLayer<>(map, adventure,
                    SvgBitmap.createMarkerSymbol(adventure, SvgBitmap.ViewType.Emulation));
            map.j().add(emulationLayer);
            refreshMapOverlays();
            emulationPanel.setVisibility(View.VISIBLE);
            showStep(adventure.getStep(0));
            adventureSource = new AdventureSource(this, adventure);
            adventureSource.start();
            trackButton.setImageResource(R.drawable.ic_stop);
            trackButton.setChecked(true);
            setMapMode(MapMode.AdventureSimulation);
            refreshActionBar();
        }
    }

    /**
     * Does nothing unless currentAdventure is set. It clears the three labels of the current mode
     * and resets the panel line. When a source ran, it also stops it and restores the adventure's
     * title and an image chosen by activity id and variant.
     */
    private void stopEmulation() {
        if (currentAdventure != null) {
            resetInfoPanel();
            Shared.applyRotationSetting(this, true);
            updateWakeState(false);
            setControlsEnabled(true);
            isSimulating = false;
            if (altitudeGainText != null) {
                altitudeGainText.setText("");
            }
            if (durationText != null) {
                durationText.setText("");
            }
            if (altitudeLossText != null) {
                altitudeLossText.setText("");
            }
            emulationPanel.setVisibility(View.INVISIBLE);
            if (altitudeLine != null) {
                altitudeLine.setPosition(0.0, 1.0);
            }
            infoLayout.setVisibility(View.INVISIBLE);
            trackButton.setImageResource(R.drawable.ic_run);
            trackButton.setChecked(false);
            if (emulationLayer != null && map != null) {
                map.j().remove(emulationLayer);
                refreshMapOverlays();
            }
            if (adventureSource != null) {
                adventureSource.stop();
                adventureSource = null;
                messageText.setText("");
                titleText.setText(currentAdventure.getName());
                adventureImage.setImageResource(super.getResources()
                        .getIdentifier("activity_" + currentAdventure.getActivityType().getId() + "_"
                                + currentAdventure.getVariant() + "_adv_loc", "drawable",
                        super.getPackageName()));
                currentAdventure = null;
                refreshActionBar();
            }
        }
    }

    /**
     * The AdventureSource and tracker threads end simulations through this, so stopEmulation
     * always touches the views on the UI thread.
     */
    private void stopEmulationOnUi() {
        super.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ActivityMap.this.stopEmulation();
            }
        });
    }

    /**
     * Static entry: a full refresh of the live map, if one exists.
     */
    public static void refreshActivity() {
        if (instance != null) {
            instance.refreshAll();
        }
    }

    /**
     * Gives the spacer view the status bar's height, so content below it starts under the bar.
     */
    private void showStatusBar(int height) {
        View view = super.findViewById(R.id.viewStatusBar);
        view.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height));
        view.setVisibility(View.VISIBLE);
    }

    /**
     * The new work item starts at the given point and type; the result returns under 1006.
     */
    private void openWorkItem(int type, TrackPoint point) {
        Intent intent = new Intent(this, ActivityWorkItem.class);
        intent.putExtra("type", type);
        intent.putExtra("from_map", true);
        putLocationExtras(intent, point);
        super.startActivityForResult(intent, 1006);
    }

    private void selectAdventure(Adventure adventure) {
        if (adventure != null) {
            onAdventureChanged(adventure);
        }
    }

    /**
     * The AdventureSource calls from its own thread; the panel update runs on the UI thread.
     */
    private void handleStepChangedOnUi(final AdventureSource.AdventureItem item, final AdventureStep step) {
        super.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ActivityMap.this.selectAdventureItemAt(item, step);
            }
        });
    }

    /**
     * Must run before onCreate sets the drawer content's padding, because contentFrame is looked
     * up here.
     */
    private void initSideMenu(ActionBar bar) {
        drawerList = (ListView) findViewById(R.id.list_slidermenu);
        contentFrame = (FrameLayout) findViewById(R.id.main_frame);
        buildDrawerMenu();
        drawerList.setOnItemClickListener(new ItemClickHandler());
    }

    /**
     * An absent or invalid BOUNDARY_COMMAND is ignored; a valid one animates the map to it without
     * throttling.
     */
    private void applyBoundary(Bundle bundle) {
        GeoBounds bounds = GeoBounds.fromString(bundle.getString("BOUNDARY_COMMAND", ""));
        if (bounds != null && bounds.isValid()) {
            map.k().animateTo(bounds);
        }
    }

    /**
     * The chosen format is stored as the string of its value, which onResume parses back. The
     * coordinate rows are refreshed at once from the map centre.
     */
    private boolean setCoordinatesType(Shared.CoordinatesType coordinatesType) {
        this.coordinatesType = coordinatesType;
        updateCoordinateLabels(coordinatesType);
        createTrackMarker(null, false);
        Preferences.getInstance().setCoordinatesOutput(Integer.toString(coordinatesType.getValue()));
        return true;
    }

    // Looks for adventures within 250 m of the point; offers them when any are found.
    private boolean findNearAdventures(boolean show, TrackPoint point) {
        boolean found;
        // No search while an adventure is shown, without a tracker, or during a recording. Without
        // a point, the last fix is used.
        if (adventureId != 0L) {
            found = false;
        } else if (tracker == null) {
            found = false;
        } else if (tracker.isTracking()) {
            found = false;
        } else {
            if (point == null) {
                point = tracker.getLastPoint();
            }
            if (point == null) {
                found = false;
            } else {
                // Two filters keep the work small: the fix must lie within 250 of the stored
                // overall boundary, and then within 250 of an adventure's own bounds before that
                // adventure is loaded and searched.
                GeoBounds bounds = Preferences.getInstance().getAdventureBoundary();
                if (bounds == null) {
                    found = false;
                } else if (!bounds.enlargedByMeters(250).containsPoint(point)) {
                    found = false;
                } else {
                    AdventureList adventures = new AdventureList();
                    ArrayList<Adventure> nearAdventures = new ArrayList<>();
                    for (Adventure adventure : adventures) {
                        GeoBounds adventureBounds = adventure.getBounds();
                        if (adventureBounds != null && adventureBounds.enlargedByMeters(250).containsPoint(point)) {
                            adventure.load();
                            if (adventure.findNearest(point, 250.0, Adventure.NearType.Search) > -1) {
                                nearAdventures.add(adventure);
                            }
                        }
                    }
                    if (nearAdventures.size() == 0) {
                        found = false;
                    } else {
                        // This usually runs on a worker thread, so the confirmation is posted to
                        // the UI thread. workerThread is cleared only after a successful search.
                        super.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    ActivityMap.this.confirmTracking(nearAdventures, show);
                                } catch (Exception e) {}
                            }
                        });
                        workerThread = null;
                        found = true;
                    }
                }
            }
        }
        return found;
    }

    private void hideNavigationPanels() {
        directionPanel.setVisibility(View.GONE);
        infoLayout.setVisibility(View.GONE);
    }

    /**
     * Only for the main app. With the feature enabled, an app of the Sites type downloads
     * adventures when its version code rose. Other types skip the download only when adventures
     * are stored and the version is unchanged. The version code is stored either way.
     */
    private void checkVersion() {
        if (AppBase.isMainApp()) {
            if (AppBase.getInstance().isFeatureEnabled()) {
                if (Shared.AppConfig.getAppType() == Shared.AppType.Sites) {
                    if (AppBase.getConfig().getVersionCode() > Preferences.getAppVersion()) {
                        refreshHandler.postDelayed(refreshRunnable, 500L);
                    }
                } else if (Preferences.getInstance().getAdventureIds().length > 0
                        && AppBase.getConfig().getVersionCode() == Preferences.getAppVersion()) {
                    showAdventure(null, false);
                } else {
                    Preferences.getInstance().resetLastDownload();
                    refreshHandler.postDelayed(refreshRunnable, 500L);
                }
            }
            Preferences.setAppVersion(AppBase.getConfig().getVersionCode());
        }
    }

    /**
     * Needs a connection. An older file is deleted, or the directory is created, before the
     * download dialog starts. The orientation stays locked until onDownloadChosen, onDownloadError
     * or disableMenuKey restores it.
     */
    private void downloadAdventures() {
        if (Preferences.getInstance().isConnected()) {
            File file = Storage.getFile("adventures");
            if (file.exists()) {
                file.delete();
            } else if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            DownloadType type = new DownloadType(DownloadType.Type.Adventures,
                    super.getString(R.string.label_downloading_adventures), file.getAbsolutePath(), 0L,
                    Locale.getDefault().getLanguage());
            type.url = String.format("https://203.0.113.10/service/php/get_adventures_by_tag_android.php?tag=%s",
                    AppBase.getAppId());
            Shared.lockOrientation(this);
            DownloadDialog dialog = new DownloadDialog();
            dialog.setDownloadType(type);
            dialog.show(super.getFragmentManager(), "DownloadAdventures");
        }
    }

    /**
     * A failure to stop the splash service is ignored, and splashStopped is set either way.
     */
    private void stopSplash() {
        try {
            super.stopService(new Intent(this, SplashScreen.class));
        } catch (Exception e) {}
        splashStopped = true;
    }

    /**
     * Ignored while a map selection is active. With signs, a fix opens a chooser: 0 waypoint, 1
     * sign, 2 and 3 work items of types 1 and 2. Without signs or without a fix, the waypoint
     * dialog opens directly.
     */
    private boolean onAddPoint() {
        if (!mapSelection.isActive()) {
            if (Shared.AppConfig.isSupportsSigns() && Work.getCurrent() == null) {
                showMessageDialog(super.getString(R.string.msg_select_project));
            } else {
                TrackPoint point = tracker.getLastPoint();
                if (point != null && Shared.AppConfig.isSupportsSigns()) {
                    PointTypeDialog dialog = new PointTypeDialog();
                    dialog.setListener(new PointTypeDialog.Listener() {
                        @Override
                        public void onSelected(int which) {
                            switch (which) {
                                case 0:
                                    ActivityMap.this.showPointDialog();
                                    break;
                                case 1:
                                    ActivityMap.this.startSign(point, null);
                                    break;
                                case 2:
                                    ActivityMap.this.openWorkItem(1, point);
                                    break;
                                case 3:
                                    ActivityMap.this.openWorkItem(2, point);
                                    break;
                                default:
                                    break;
                            }
                        }
                    });
                    dialog.show(super.getSupportFragmentManager(), "SelectPoint");
                } else {
                    showPointDialog();
                }
            }
        }
        return true;
    }

    private void hideTargetButton() {
        if (targetButton != null) {
            targetButton.setVisibility(View.GONE);
        }
    }

    /**
     * Only while no target is set: the button hides in 3D compass mode and shows otherwise.
     */
    private void updateTargetButton() {
        if (targetButton != null && trackPointLayer.getTrackPoint() == null) {
            targetButton.setVisibility(compass.getMode() == Compass.Mode.C3D ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * The menu's single entry deletes the target, whatever item id the menu reports.
     */
    private void showTargetMenu() {
        ContextMenu menu = new ContextMenu();
        menu.setOwner(this);
        menu.addItem(1, 0, R.string.label_target_delete);
        menu.setOnItemClickListener(new ContextMenu.OnItemClickListener() {
            @Override
            public void onItemClick(int item, ContextMenu.CheckState state) {
                ActivityMap.this.deleteTarget();
            }
        });
        menu.show(super.getFragmentManager(), "TargetContextMenu");
    }

    /**
     * Clears the target, refreshes the coordinates from the centre, and hides the distance label.
     */
    private void deleteTarget() {
        trackPointLayer.clearTrack();
        if (tracker != null) {
            createTrackMarker(null, false);
        }
        clearTargetMode();
        updateTargetButton();
    }

    private void refreshOverlayLayerDelayed() {
        if (overlayLayer != null) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ActivityMap.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ActivityMap.this.overlayLayer.reload();
                        }
                    });
                }
            }, 250L);
        }
    }

	/**
	 * The reload runs 250 ms later on the UI thread. It is skipped when releaseMap has cleared the
	 * point and track layers by then; plugin is dereferenced without a check.
	 */
	private void refreshItemLayers()
	{
		new Handler().postDelayed(new Runnable() { public void run()
		{ ActivityMap.this.runOnUiThread(new Runnable() { public void run()
		{
			if (ActivityMap.this.pointLayer == null || ActivityMap.this.trackOverlayLayer == null)
				return;

			if (ActivityMap.this.overlayLayer != null)
				ActivityMap.this.overlayLayer.reload();

			if (ActivityMap.this.signLayer != null)
				ActivityMap.this.signLayer.load();

			ActivityMap.this.pointLayer.reload();
			ActivityMap.this.trackOverlayLayer.reload();
			ActivityMap.this.plugin.onStart(); } }); } }, 250L); }

	/**
	 * The load runs 250 ms later on the UI thread, and only for the Simple sign type, where
	 * signLayer exists.
	 */
	private void refreshWorkItemLayer()
	{ if (signLayer != null)
	{ new Handler().postDelayed(new Runnable() { public void run()
	{ ActivityMap.this.runOnUiThread(new Runnable() { public void run()
	{ ActivityMap.this.signLayer.load(); } }); } }, 250L); } }

	/**
	 * A network fix is not precise enough for a sign, so it is dropped and the map centre is used
	 * instead. A default mark type of 0 lets the user pick the subtype; any other stored value n
	 * gives subtype n − 1.
	 */
	private boolean addWorkItemSign()
	{
		if (Work.getCurrent() == null)
			showMessageDialog(super.getString(R.string.msg_select_project));
		else {
			TrackPoint selected = null;
			if (tracker != null)
			{ selected = tracker.getLastPoint();
				if (selected != null && !selected.getProvider().equals(LocationManager.GPS_PROVIDER))
					selected = null; }

			if (selected == null)
			{ selected = createTrackMarker(null, false).getPoint(); }

			if (selected != null)
			{
				int type = Preferences.getInstance().getDefaultMarkType();
				if (type == 0)
				{ final TrackPoint selectedPoint = selected;
					SignTypeDialog dialog = new SignTypeDialog();
					dialog.setListener(new SignTypeDialog.TypeListener() {
						@Override
						public void onTypeSelected(int style)
						{ createSignWork(style, selectedPoint); } });

					dialog.show(super.getSupportFragmentManager(), "SelectPoint"); }
				else
					createSignWork(type - 1, selected); } }

		return true; }

	/**
	 * Dismissal errors are ignored, and the field is cleared in every case.
	 */
	private void dismissProgress()
	{ if (progressDialog != null) {
		try { progressDialog.dismiss(); }
		catch (Exception e) {}

		progressDialog = null; } }

	/**
	 * Registers at most once: chartVisible records the registration and sReady blocks it for good.
	 * The back-off counters restart from 0 on each registration.
	 */
	private void registerTimeReceiver()
	{ if (!sReady && !chartVisible)
	{ retryCount = 0;
		maxRetryCount = 0;

		try
		{ super.registerReceiver(timeReceiver, TimeReceiver.getIntentFilter());
			chartVisible = true; }
		catch (Exception ignored) {}
	} }

	private void stopWorkerThread()
	{ if (workerThread != null)
	{ try
	{ if (workerThread.isAlive())
		workerThread.interrupt(); }
	catch (Exception ignored) {}

		workerThread = null; } }

	/**
	 * The search runs off the UI thread because it loads adventure data; findNearAdventures posts
	 * any offer back.
	 */
	private void startWorkerThread()
	{ workerThread = new Thread(new Runnable() { public void run()
	{ findNearAdventures(true, null); } });
		workerThread.start(); }

	/**
	 * The choice reaches onSignSelected through the SignSelectionListener this activity
	 * implements.
	 */
	private boolean selectProject()
	{ ProjectDialog dialog = new ProjectDialog();
		dialog.setListener(this);
		dialog.show(super.getSupportFragmentManager(), "Selectproject");
		return true; }

	/**
	 * A plugin may bring its own projects screen; otherwise the library's opens. The result
	 * returns under request code 1007.
	 */
	private boolean openProjects()
	{ Intent call = plugin.createIntent();
		if (call == null)
			call = new Intent(this, sollerix.lib.signs.ActivityProjects.class);
		super.startActivityForResult(call, 1007);

		return true; }

	/**
	 * A triple pulse of 100, 100 and 350 ms, then the notification sound.
	 */
	private void vibrateAlert()
	{ ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(
			new long[]{ 0L, 100L, 85L, 100L, 85L, 350L }, -1);

		RingtoneUtils.play(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)); }

	/**
	 * Static entry with the same effect as refreshSignLayerOnInstance.
	 */
	public static void refreshInstance()
	{ if (instance != null)
		instance.refreshItemLayers(); }

	/**
	 * Without a sign layer (any sign type other than Simple), this does nothing.
	 */
	private void selectAdventureById(long id)
	{ if (signLayer != null)
		signLayer.updateSign(id); }

	/**
	 * Ignored while an adventure is tracked or simulated. An adventure not yet downloaded is only
	 * remembered in lastCheckTime. A downloaded one, unless already shown, is loaded, shown and
	 * put on the map.
	 */
	private void onAdventureChanged(Adventure data)
	{ if (!adventureStarted && !isSimulating) {
		if (!data.isDownloaded()) {
			lastCheckTime = data.getId(); }
		else
		{ lastCheckTime = 0L;
			if (adventureId != data.getId())
			{ adventureId = data.getId();
				data.load();
				setMapMode(MapMode.None);
				showAdventure(data, true);
				showAdventure2(data); } } } }

	/**
	 * The source thread reports the position; bubbles are hidden and the map follows on the UI
	 * thread.
	 */
	private void selectAdventureItem(final AdventureSource.AdventureItem item)
	{ super.runOnUiThread(new Runnable() { public void run()
	{ MapBubble.hideAll();
		centerOnPosition(item); } }); }

	/**
	 * Panel update for one simulated position: line, covered distance, distance left and elevation
	 * in metres, the track type's title and icon, and the step text. Once the first fix counts as
	 * handled, the map is also re-centred when needed.
	 */
	private void selectAdventureItemAt(AdventureSource.AdventureItem item, AdventureStep data)
	{ if (!initialFixDone && ((Calendar.getInstance().getTimeInMillis() / 1000L) - lastLocationTime > 10L))
		initialFixDone = true;

		if (activeLine != null)
			activeLine.setPosition(item.coveredDistance, item.totalDistance);

		String limitText = " " + super.getString(R.string.meters);
		numberFormat.setMaximumFractionDigits(0);
		numberFormat.setMinimumFractionDigits(0);
		altitudeGainText.setText(numberFormat.format(item.coveredDistance) + limitText);
		if (durationText != null)
			durationText.setText(numberFormat.format(item.totalDistance - item.coveredDistance) + limitText);
		altitudeLossText.setText(numberFormat.format(item.elevation) + limitText);

		if (item.trackType != TrackType.TrackTypeEnum.None)
		{ titleText.setText(item.trackType.getTitle());
			int image = item.trackType.getIconRes();
			if (image == 0)
				image = R.drawable.ic_tracktype_hike;

			adventureImage.setImageResource(image); }

		showStep(data);

		if (initialFixDone && map != null) {
			MapBubble.hideAll();

			// Re-center once the position leaves the inner part of the visible area
			org.oscim.core.a bounds = map.a(0);
			org.oscim.core.c point = bounds.d();
			int e = bounds.d + ((point.b - bounds.d) / 5);
			int n = bounds.b + ((point.b - bounds.b) / 5);
			int s = bounds.c_3 - ((bounds.c_3 - point.a) / 3);
			int w = bounds.a - ((bounds.a - point.a) / 5);
			org.oscim.core.a checkAt = new org.oscim.core.a(
					s / 1000000.0,
					e / 1000000.0,
					w / 1000000.0,
					n / 1000000.0);

			if (!checkAt.a(item.location)) {
				org.oscim.core.e pos = map.h();
				pos.a(item.location);
				if (pos.d() < lastAngle)
				{ pos.a(lastAngle); }

				animateToViewport(1000L, pos); } } }

	/**
	 * Makes the chosen project current, loads it once, reloads the sign layers, and shows its name
	 * as the subtitle, or the map's name when no project is chosen.
	 */
	private void onSignSourceChanged(Work data)
	{ Work.setCurrent(data);
		if (data != null && !data.isLoaded())
		{ data.setLoaded(true);
			data.load(); }

		refreshItemLayers();

		ActionBar actionBar = super.getActionBar();
		if (actionBar != null)
		{ if (data == null)
			actionBar.setSubtitle(mapConfig.getFullName());
		else
			actionBar.setSubtitle(data.getName()); } }

	/**
	 * Closes the drawer and popup before acting. Returns false without acting when map is null, and
	 * for an unknown id.
	 */
	private boolean handleMenuAction(int itemId)
	{ boolean handled = false;
		if (map != null)
		{ if (drawerLayout.isDrawerOpen(contentFrame))
			drawerLayout.closeDrawer(contentFrame);

			popupMenu.dismiss();
			if (itemId == R.id.action_maps)
				handled = showSelectMap();
			else if (itemId == R.id.action_adventures)
				handled = openAdventures();
			else if (itemId == R.id.action_sites)
				handled = openSites();
			else if (itemId == R.id.action_add_point)
				handled = onAddPoint();
			else if (itemId == R.id.action_add_workitem_sign)
				handled = addWorkItemSign();
			else if (itemId == R.id.action_app_info)
				handled = showAppInfo();
			else if (itemId == R.id.action_map_download)
				handled = openMapDownload();
			else if (itemId == R.id.action_legend)
				handled = showLegend();
			else if (itemId == R.id.action_data)
				handled = showData();
			else if (itemId == R.id.action_settings)
				handled = showPreferences();
			else if (itemId == R.id.action_tracking_start)
				handled = onStartTracking();
			else if (itemId == R.id.action_tracking_start_adventure)
				handled = onStartAdventure();
			else if (itemId == R.id.action_tracking_stop)
				handled = onStopTracking();
			else if (itemId == R.id.action_location_center)
			{ resetNorth();
				handled = centerOnLocation(); }
			else if (itemId == R.id.action_about)
				handled = openAbout();
			else if (itemId == R.id.action_help)
				handled = showHelp();
			else if (itemId == R.id.action_profile)
				handled = showProfiles();
			else if (itemId == R.id.action_pois)
				handled = openPois();
			else if (itemId == R.id.action_sollerix)
				handled = openDeveloperPage();
			else if (itemId == R.id.action_location_lock_on)
				handled = setSimulating(true);
			else if (itemId == R.id.action_location_lock_off)
				handled = setSimulating(false);
			else if (itemId == R.id.action_navigation_show_status_on)
				handled = setSimulationMode(true);
			else if (itemId == R.id.action_navigation_show_status_off)
				handled = setSimulationMode(false);
			else if (itemId == R.id.action_share_location)
				handled = shareCurrentPosition();
			else if (itemId == R.id.action_favorites)
				handled = openFavorites();
			else if (itemId == R.id.action_nearme)
				handled = openNearMe();
			else if (itemId == R.id.action_signs)
				handled = openSigns();
			else if (itemId == R.id.action_select_project)
				handled = selectProject();
			else if (itemId == R.id.action_projects)
				handled = openProjects();
			else if (itemId == R.id.action_tracking_pause)
				handled = setTrackingEnabled(false);
			else if (itemId == R.id.action_tracking_resume)
				handled = setTrackingEnabled(true);
			else
				handled = false; }

		return handled; }

	/**
	 * Offers tracking when the shown adventure is near the fix. false, also returned with no
	 * adventure shown, makes onLocationReceived start a background search.
	 */
	private boolean selectTrackPoint(TrackPoint point)
	{ if (adventureId == 0L)
		return false;
	else
		return showAdventureNear(new Adventure(adventureId), point); }

	/**
	 * The central path of a new fix: ignored while a simulation runs, in the background, or while
	 * an adventure is held but not recorded. The coordinates update, and with the lock on the map
	 * follows unless the fix is already at the centre.
	 */
	private TrackPointHolder updateLocation(TrackPoint point)
	{ TrackPointHolder returnInfo = null;

		if ((!adventureStarted || tracker.isTracking()) &&
				!isSimulating && !isInBackground) {
			returnInfo = createTrackMarker(point, true);
			if (point != null)
			{ Compass.Mode mode = compass.getMode();
				// In 3D compass mode the follow animation uses 500 ms and counts the first fix as
				// handled at once; otherwise it uses 1000 ms after the 10 s wait.
				int msgSet = 1000;
				if (mode == Compass.Mode.C3D) {
					initialFixDone = true;
					msgSet = 500; }
				else if (!initialFixDone && ((Calendar.getInstance().getTimeInMillis() / 1000L) - lastLocationTime > 10L))
					initialFixDone = true;

				if (autoCenter && initialFixDone && !returnInfo.isFlagged())
				{ map.h().a(point.toGeoPoint());
					animateToCenter(msgSet, point.toGeoPoint()); } } }

		return returnInfo; }

	/**
	 * Static entry that reloads only the track overlay.
	 */
	public static void notifyInstance()
	{ if (instance != null)
		instance.refreshTrackOverlay(); }

	/**
	 * Called with the id of a deleted work item; only the Simple sign layer holds such signs.
	 */
	private void refreshAdventureById(long id)
	{ if (signLayer != null)
		signLayer.removeSignById(id); }

	/**
	 * Puts the shown adventure on the map: the target and the location lock are cleared, the route
	 * and its flags are added, and the general markers are hidden. The GPS hint is hidden again
	 * 250 ms later.
	 */
	private void showAdventure2(Adventure adventure)
	{ clearTargetMode();
		setSimulating(false);

		adventureId = adventure.getId();
		if (gpsHintText != null)
			gpsHintText.setVisibility(View.VISIBLE);
		adventureCompassLayer.a(false);

		adventureLayer.setAdventure(adventure);
		adventureLayer.a(true);
		if (tapLayer != null)
			map.j().remove(tapLayer);
		tapLayer = new MarkerLayer<>(mapView, adventure, startMarker, endMarker, adventureListener);
		// size − 3 places the flags just before the goto pointer and compass layers that
		// initLayers appended last.
		addLayerAt(map.j().size() - 3, tapLayer);
		tapLayer.a(true);
		adventureItemLayer.a(false);

		map.a(true);

		updateTrackingMenu(false, false);
		if (gpsHintText != null)
			gpsHintText.setVisibility(View.INVISIBLE);
		setInfoPanelExpanded(false);

		new Handler().postDelayed(new Runnable() { @Override
			public void run()
		{
			ActivityMap.this.runOnUiThread(new Runnable() { @Override
				public void run() { if (ActivityMap.this.gpsHintText != null) ActivityMap.this.gpsHintText.setVisibility(View.INVISIBLE); } }); } }, 250L); }

	/**
	 * Moves to the simulated location, using lastAngle as the lower bound for d(), under the
	 * throttle.
	 */
	private void centerOnPosition(AdventureSource.AdventureItem item)
	{ org.oscim.core.e pos = map.h();
		pos.a(item.location);
		if (pos.d() < lastAngle)
		{ pos.a(lastAngle); }

		animateToViewport(1000L, pos); }

	/**
	 * The dialog receives the waypoint together with the last fix and the map centre.
	 */
	private void showPointDialog(Waypoint waypoint)
	{ TrackingCallbacks dialog = new TrackingCallbacks();
		dialog.setup(waypoint, false, tracker.getLastPoint(), createTrackMarker(null, false).getPoint());
		dialog.show(super.getSupportFragmentManager(), "Point"); }

	/**
	 * The import result reaches applyDownload, which reloads the overlays and frames the imported
	 * extent.
	 */
	private void importFile(String path)
	{ Intent intent = new Intent();
		intent.setData(Uri.fromFile(new File(path)));
		ImportDialog dialog = new ImportDialog();
		dialog.init(intent, new ImportDialog.ImportListener() {
			@Override
			public void onImportDone(boolean success, GeoBounds bounds)
			{ ActivityMap.this.applyDownload(success, bounds); } });

		dialog.show(super.getFragmentManager(), "IMPORTDATA"); }

	/**
	 * A waypoint whose latitude or longitude is exactly 0 counts as missing and is not centred on.
	 */
	private void centerOnWaypoint(long id)
	{ SQLiteDatabase database = DatabaseManager.getMainWritable();
		Waypoint waypoint = new Waypoint(database, id);
		database.close();
		if (waypoint.getLatitude() != 0.0 && waypoint.getLongitude() != 0.0)
			animateToCenter(500L, waypoint.toLatLong()); }

	/**
	 * An adventure without a start point gets no marker.
	 */
	private void addAdventureItem(Adventure adventure)
	{ if (adventureItemLayer != null && adventure.getStartPoint() != null)
	{ AdventureItem item = new AdventureItem(adventure);
		item.setSymbol(SvgBitmap.createMarkerSymbol(adventure, SvgBitmap.ViewType.Map));

		adventureItemLayer.addItem(item);
		refreshTargetState(); } }

	/**
	 * Checked once per activity. A fix inside the stored boundary enlarged by 250 switches the
	 * location lock on; with no boundary, the check is simply marked done.
	 */
	private void checkDownloadPrompt(TrackPoint point) {
		if (!startupChecked)
		{ GeoBounds box = Preferences.getInstance().getAdventureBoundary();

			if (box == null)
				startupChecked = true;
			else
			{ if (box.enlargedByMeters(250).containsPoint(point))
				setSimulating(true);

				startupChecked = true; } } }

	/**
	 * Rebuilds the base layers for the named tile source: old layers out, subtitle and drawer
	 * updated, then new layers at fixed indexes. Does nothing without all app flags.
	 */
	private void loadMap(String name)
	{ if (AppBase.getInstance().hasAllFlags())
	{ clearLayers();
		mapConfig = MapCatalog.getInstance().getTileSource(name);
		Preferences.setActiveTileSource(name);
		updateMapMenu();
		if (!AppBase.isPlugin())
		{ if (toolbarTitle == null)
			getActionBar().setSubtitle(mapConfig.getFullName());
		else
			toolbarTitle.setSubtitle(mapConfig.getFullName()); }

		// Raster maps draw overlayGroup at 0 under gestureLayer at 1.
		if (mapConfig.getMapType() == Shared.MapType.Raster)
		{ org.oscim.renderer.h.a(-4079170);
			overlayGroup = new org.oscim.layers.g(map, -4802893, 2.4F, 12);
			gestureLayer = new GestureLayer(map, mapConfig, 4);
			gestureLayer.setListener(this);
			addLayerAt(0, overlayGroup);
			addLayerAt(1, gestureLayer); }
		else
		{ org.oscim.renderer.h.a(-789521);
			if (mapConfig.getMapType() == Shared.MapType.VectorVtm)
			{ org.oscim.tiling.source.a.a tileSource = new org.oscim.tiling.source.a.a();
				FileTileProvider provider = new FileTileProvider(new File(Preferences.getActiveMapPath()
						+ Shared.AppConfig.getDefaultMap() + ".map"));
				tileSource.a(provider);
				vectorLayer = new MapGestureLayer(map, tileSource);
				vectorLayer.setHandler(this);
				buildingLayer = new org.oscim.layers.tile.b.a(map, vectorLayer);
				labelLayer = new org.oscim.layers.tile.vector.labeling.b(map, vectorLayer);
				addLayerAt(0, vectorLayer);
				addLayerAt(1, buildingLayer);
				addLayerAt(2, labelLayer); }
			else
			{ org.oscim.tiling.source.mapfile.e mapSource = new org.oscim.tiling.source.mapfile.e();
				mapSource.c(Locale.getDefault().getLanguage());
				mapSource.b(((VectorMapLayer) mapConfig).getPath());
				File overlayFile = VectorMapSource.getAdcFile(((VectorMapLayer) mapConfig).getPath());
				// Index plan for a map file: with an overlay file, layers 1 and 2 take it, so
				// layerIndex starts at 2. A tile file adds a bitmap layer right after. With both,
				// the order is 0 base, 1–2 overlay, 3 bitmap, 4 map file, 5 buildings, 6 labels;
				// with neither, 0 base, 1 map file, 2 buildings, 3 labels.
				int layerIndex;
				if (overlayFile != null)
				{ org.oscim.tiling.source.mapfile.e overlaySource = new org.oscim.tiling.source.mapfile.e();
					overlaySource.b(overlayFile.getAbsolutePath());
					secondaryVectorLayer = new FilteredVectorLayer(map, overlaySource);
					secondaryLabelLayer = new org.oscim.layers.tile.vector.labeling.b(map, secondaryVectorLayer);
					layerIndex = 2; }
				else
					layerIndex = 0;

				File tileFile = VectorMapSource.getAdsFile(((VectorMapLayer) mapConfig).getPath());
				if (tileFile != null)
				{ layerIndex++;
					org.oscim.tiling.source.a.a tileSource = new org.oscim.tiling.source.a.a();
					FileTileProvider provider = new FileTileProvider(tileFile);
					tileSource.a(provider);
					overlayBitmapLayer = new org.oscim.layers.tile.a.a(map, tileSource); }

				vectorLayer = new MapGestureLayer(map, mapSource);
				vectorLayer.setHandler(this);
				mapFileLayer = new org.oscim.layers.tile.vector.a(map, mapSource);
				buildingLayer = new org.oscim.layers.tile.b.a(map, vectorLayer);
				labelLayer = new org.oscim.layers.tile.vector.labeling.b(map, vectorLayer);
				addLayerAt(0, vectorLayer);
				if (secondaryVectorLayer != null)
				{ addLayerAt(1, secondaryVectorLayer);
					addLayerAt(2, secondaryLabelLayer); }

				if (overlayBitmapLayer != null)
					addLayerAt(layerIndex, overlayBitmapLayer);

				addLayerAt(layerIndex + 1, mapFileLayer);
				addLayerAt(layerIndex + 2, buildingLayer);
				layerIndex += 3;
				addLayerAt(layerIndex, labelLayer); }

			applyMapTheme(); }

		org.oscim.core.e pos = map.h();
		// When the position's f exceeds the new source's maximum zoom, that maximum is applied and
		// the position set again.
		if (pos.f > mapConfig.getMaxZoom())
		{ pos.a(mapConfig.getMaxZoom());
			map.a(pos); }

		map.g();
		map.a(true);
		onMapLoaded(); } }

	/**
	 * Shows or hides the graph panel at once during a recording; otherwise the value waits for the
	 * next setMapMode.
	 */
	private boolean setSimulationMode(boolean show)
	{ showStatus = show;
		if (tracker != null && tracker.isTracking())
			activeLayout.setVisibility(show ? View.VISIBLE : View.GONE);

		updatePopupMenuState();
		return true; }

    /**
     * A track without points is ignored. The duration is derived as in showAdventure but only
     * raised to at least 1000, with no upper limit.
     */
    private void showTrack(long trackId) {
        Track track = new Track();
        SQLiteDatabase db = DatabaseManager.getMainWritable();
        track.loadPoints(db, trackId);
        db.close();
        if (track.getPoints().size() == 0) {
            return;
        }
        if (trackOverlayLayer != null) {
            trackOverlayLayer.reload();
        }
        final org.oscim.core.a bounds = track.getBounds();
        double zoomLevel = map.h().f().b(bounds.d()) / 35;
        if (zoomLevel < 1000.0) {
            zoomLevel = 1000.0;
        }
        animateToBounds((long) zoomLevel, enlargeBounds(bounds));
    }

    private void showAdventure3(Adventure adventure) {
        startTracking(adventure, -1);
    }

    /**
     * A null point is ignored. The new target replaces the old one, the distance rows follow it,
     * and the cross and GPS hint are hidden.
     */
    private void updateTrackPoint(TrackPoint point) {
        if (point == null) {
            return;
        }
        trackPointLayer.setTrackPoint(point);
        if (tracker != null) {
            updateTrackDisplay(tracker.getLastPoint(), tracker.getTrackingData(), false);
        }
        updateStatusRows();
        refreshMap(false);
        hideCompass();
    }

    /**
     * An empty sms: address leaves the recipient to the messaging app; the text goes in sms_body.
     */
    private void sendSms(String message) {
        Intent smsIntent = new Intent(Intent.ACTION_VIEW);

        smsIntent.setData(Uri.parse("sms:"));
        smsIntent.putExtra("sms_body", message);
        super.startActivity(smsIntent);
    }

    /**
     * Sets the location lock rather than isSimulating. Switching on also counts the first fix as
     * handled and moves to the last fix at once when there is one.
     */
    private boolean setSimulating(boolean active) {
        resumePending = false;
        autoCenter = active;
        initialFixDone = active;
        if (active) {
            hasInitialFix();
        }
        scheduleClearCaches();
        if (popupMenu != null) {
            updatePopupMenuState();
        }
        return true;
    }

    /**
     * Splits seconds into minutes and rest: 125 becomes 2 and 5. 0 is shown as a dash.
     */
    private String formatAscentTime(long value) {
        String text;
        if (value == 0) {
            text = "-";
        } else {
            long minute = (value - value % 60) / 60;
            text = String.format(super.getString(R.string.label_ascent_time), Long.toString(minute), Long.toString(value - minute * 60));
        }
        return text;
    }

    /**
     * full adds a map.g() call before the map.a(true) that every call makes.
     */
    private void refreshMap(boolean full) {
        if (full) {
            map.g();
        }
        map.a(true);
    }

    /**
     * Static entry that refills the poiLayer markers.
     */
    public static void refreshActivity2() {
        if (instance == null) {
            return;
        }
        instance.refreshPoiMarkers();
    }

    private void setInfoPanelExpanded(boolean visible) {
        // The panel keeps the layout parameters of its parent; only the height changes.
        android.view.ViewGroup.LayoutParams layoutParams = adventureInfoLayout.getLayoutParams();

        if (visible) {
            expandButton.setImageResource(R.drawable.ic_popup_btn_up);
            cardPanel.setVisibility(View.GONE);
            layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        } else {
            expandButton.setImageResource(R.drawable.ic_popup_btn_down);
            cardPanel.setVisibility(View.VISIBLE);
            int size = (int) super.getResources().getDimension(R.dimen.adventure_info_big);
            layoutParams.height = size;
        }
        adventureInfoLayout.setLayoutParams(layoutParams);
    }

    /**
     * Returns false inside the window of the last accepted call. Accepting sets a window of 100 ms
     * plus the interval: after a 1000 ms animation, requests within 1100 ms are dropped.
     */
    private boolean shouldThrottle(long interval) {
        long current = Calendar.getInstance().getTimeInMillis();
        if (lastThrottleTime > 0 && throttleDelay > 0 && current - lastThrottleTime < throttleDelay) {
            return false;
        }
        lastThrottleTime = current;
        throttleDelay = 100 + interval;
        return true;
    }

    /**
     * Static entry with the same effect as refreshInstance.
     */
    public static void refreshStatus() {
        if (instance == null) {
            return;
        }
        instance.refreshItemLayers();
    }

    /**
     * A timestamp or id passed as count only matches Tracker.minStepDistance by chance, so this
     * normally takes the short vibration.
     */
    private final void navigateTo(long itemId) {
        notifyTrackingEvent(itemId, true, true, false);
    }

    private void setSignLayerVisible(boolean active) {
        if (map != null) {
            Layers layers = map.j();
            if (active) {
                if (layers.indexOf(adventureItemLayer) < 0) {
                    layers.add(layers.size() - 2, adventureItemLayer);
                    adventureItemLayer.d();
                }
            } else {
                layers.remove(adventureItemLayer);
            }
            refreshTargetState();
        }
    }

    /**
     * Static entry that reapplies the vector theme, for example after a font scale change.
     */
    public static void refreshStatistics() {
        if (instance == null) {
            return;
        }
        instance.applyMapTheme();
    }

    /**
     * true shows the bar at once. false hides it 5 s later on a Timer thread, unless a recording
     * is running by then.
     */
    private void scheduleAutoHide(boolean cancel) {
        if (cancel) {
            showBottomBar();
        } else {
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    hideBottomBar();
                    timer.cancel();
                }
            }, 5000);
        }
    }

    /**
     * Static entry that refreshes the drawer and the recording items; the refresh is posted, and
     * it checks instance again when it runs.
     */
    public static void runTrackerUpdate() {
        if (instance == null) {
            return;
        }
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                if (instance != null) {
                    instance.refreshDrawer();
                }
            }
        });
    }

    /**
     * Pauses or resumes the recording and updates the menu items. Without a tracker it still
     * reports the item as handled.
     */
    private boolean setTrackingEnabled(boolean active) {
        if (tracker == null) {
            return true;
        }
        if (active) {
            tracker.resume();
        } else {
            tracker.pause();
        }
        updateTrackingMenu(tracker.isTracking(), tracker.isPaused());
        return true;
    }

    /**
     * Static entry that ends a running simulation on the UI thread; errors are ignored.
     */
    public static void updateTrackingUi() {
        if (instance == null) {
            return;
        }
        try {
            instance.stopEmulationOnUi();
        } catch (Exception ignored) {
        }
    }

    /**
     * Disabling clears the markers and enabling fills them again, so this does not hide and show
     * the existing ones.
     */
    private void setPoiLayerEnabled(boolean active) {
        if (poiLayer == null) {
            return;
        }
        if (active) {
            poiLayer.populate();
        } else {
            poiLayer.clearItems();
        }
    }

    /**
     * Static entry for a redraw; without a map, refreshMapOverlays does nothing.
     */
    public static void updateDisplay() {
        if (instance == null) {
            return;
        }
        try {
            instance.refreshMapOverlays();
        } catch (Exception ignored) {
        }
    }

    /**
     * The control exists only for the Simple sign type; it is reset each time it is shown or
     * hidden.
     */
    private void setPathWorksVisible(boolean active) {
        if (pathControl != null) {
            pathControl.reset();
            pathControl.setVisibility(active ? View.VISIBLE : View.GONE);
        }
    }

    private void setTrackingOnUi(final boolean active) {
        super.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    updateActionBar(active);
                } catch (Exception ignored) {
                }
            }
        });
    }

    private void updateActionBar(boolean active) {
        floatingMenu.setItemEnabled(R.id.action_tracking_start_adventure, active);
        floatingMenu.refresh();
        if (!active) {
            dismissProgress();
        }
    }

    private void centerOnPosition(boolean animate) {
        if (!tryCenterOnPoint(animate, null)) {
            onCenterFailed();
        }
    }

    /**
     * Unregistering when not registered throws and is ignored, so this is safe to call from
     * onPause and onDestroy. release blocks future registration.
     */
    private void stopTimeReceiver(boolean release) {
        if (release) {
            sReady = true;
        }
        try {
            super.unregisterReceiver(timeReceiver);
        } catch (Exception ignored) {
        }
        chartVisible = false;
    }

    /**
     * Starts the tile download service for the area returned by map.a(1), 250 ms later.
     */
    public void downloadVisibleArea() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                DownloadStatus.setEnabled(false);
                Intent intent = AppBase.getInstance().getTileDownloadIntent();
                intent.putExtra("args_boundary", new GeoBounds(ActivityMap.this.map.a(1)).toString());
                intent.putExtra("start_command", 3);
                AppBase.setServiceRunning(intent, true);
            }
        }, 250);
    }

    /**
     * Stops the splash screen 3 s after the start-up dialogs.
     */
    public void scheduleRefresh() {
        if (animating) {
            return;
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                stopSplash();
            }
        }, 3000);
    }

    /**
     * Offers a new waypoint at the map centre, with the last fix passed for comparison.
     */
    public void showPointDialog() {
        TrackPointHolder crossPoint = createTrackMarker(null, false);
        TrackPoint point = crossPoint.getPoint();
        if (point != null) {
            Waypoint pointInfo = new Waypoint(point);
            TrackingCallbacks callbacks = new TrackingCallbacks();
            callbacks.setup(pointInfo, true, tracker.getLastPoint(), point);
            callbacks.show(super.getSupportFragmentManager(), "Point");
        }
    }

    /**
     * A recording or a simulation resets the count. Otherwise searches follow a widening back-off:
     * after registration they run on ticks 1, 2, 4, 8, 14 and 22, because maxRetryCount goes 0, 1,
     * 2, 4, 6, 8.
     */
    @Override
    public void onTimeTick() {
        if (tracker != null && tracker.isTracking()) {
            retryCount = 0;
        } else if (isSimulating) {
            retryCount = 0;
        } else {
            if (++retryCount >= maxRetryCount) {
                dismissProgress();
                startWorkerThread();
                retryCount = 0;
                if (maxRetryCount < 2) {
                    --maxRetryCount;
                }
                maxRetryCount = maxRetryCount + 2;
            }
        }
    }

    /**
     * Same as selectProject, with a different fragment tag.
     */
    public void showProjectSelector() {
        ProjectDialog dialog = new ProjectDialog();
        dialog.setListener(this);
        dialog.show(super.getSupportFragmentManager(), "SelectProject");
    }

    /**
     * A non-zero message opens an alert that its button or a 10 s timer closes. The sound and
     * vibration follow for any message id, 0 included.
     */
    @Override
    public void showMessage(int messageId, boolean alert, boolean vibrate, boolean keepScreenOn) {
        if (messageId != 0) {
            LayoutInflater inflater = getLayoutInflater();
            View view = DialogUtils.createTitleView(inflater, R.drawable.ic_launcher, getString(R.string.app_name));

            // The dialog is also dismissed automatically after 10 seconds
            alertDialog = new AlertDialog.Builder(this).setMessage("\n" + getString(messageId) + "\n").setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dismissAlertDialog();
                }
            }).setCustomTitle(view).show();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ActivityMap.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissAlertDialog();
                        }
                    });
                }
            }, 10000);
        }
        notifyTrackingEvent(0, alert, vibrate, keepScreenOn);
    }

    // the download dialog is gone: the orientation locked for it is free again
    @Override
    public void disableMenuKey() {
        Shared.applyRotationDefault(this);
    }

    /**
     * An adventures download is loaded and the main service started. When the data has an extent,
     * the map moves there 1 s later and counts as centred.
     */
    @Override
    public void onDownloadChosen(DownloadType type) {
        final File inputFile = new File(type.filePath);

        Shared.applyRotationDefault(this);
        if (inputFile.exists() && type.type == DownloadType.Type.Adventures) {
            MapLoader.MapLoadResult result = MapLoader.load(inputFile);
            if (result != null) {
                AppBase.setServiceRunning(AppBase.getInstance().getMainIntent(), true);
                final GeoBounds extent = result.getExtent();
                if (extent != null) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    centeredOnFix = true;
                                    map.k().animateTo(1000, extent);
                                }

                            });
                        }
                    }, 1000);
                }
            }
        }
    }

    /**
     * The GPS status panel receives the raw fix and the satellite status here.
     */
    @Override
    public void onGpsFix(GpsManager.GpsFix fix) {
        gpsStatus.setStatusNmea(fix);
    }

    @Override
    public void onLocationChanged(GpsEventListener listener, TrackPoint point) {
    }

    @Override
    public void onGpsNmea(GpsEventListener listener, String line) {
    }

    @Override
    public void onStatusChanged(GpsEventListener listener, String provider, int status, Bundle extras) {
    }

    @Override
    public void onGpsStatus(GpsStatus status) {
        gpsStatus.setStatusSatellites(status);
    }

    /**
     * Adds the updated adventure's marker, and opens it when it is the one chosen before its
     * download finished.
     */
    @Override
    public void onAdventureUpdated(Adventure adventure) {
        addAdventureItem(adventure);
        if (lastCheckTime == adventure.getId()) {
            onAdventureChanged(adventure);
        }
        refreshTargetState();
    }

    /**
     * Shows whatever the tracker reports as active, without framing it.
     */
    @Override
    public void onAdventureSet(Adventure adventure, Tracker.DirectionEnum director) {
        showAdventure(tracker.getActiveAdventure(), false);
    }

    public void showPoi(Poi poi) {
        showPoiAt(poi, 1000, true);
    }

    /**
     * An area POI is highlighted and framed. A point POI with coordinates gets a marker if it has
     * a label and animate is set; the map then moves to it, zooming in to the POI's level when
     * needed.
     */
    public void showPoiAt(Poi poi, int zoomDistance, boolean animate) {
        if (map == null || poi == null) {
            return;
        }
        if (adventureId != 0 && tracker.isTracking() == false) {
            resetSelection();
        }
        if (poi.getArea().isDefined()) {
            PoiArea area = poi.getArea();
            selectionLayer.select(area);
            animateToBounds(1000, area.getBounds());
        } else {
            double lat = poi.getLatitude();
            double lon = poi.getLongitude();
            if (lat == 0 || lon == 0) {
                return;
            }
            if (poi.getLabel() != null && poi.getLabel().length() > 0 && animate && markerLayer != null) {
                markerLayer.addPoi(poi);
            }
            org.oscim.core.e viewport = map.h();
            // The duration is the value returned for the POI capped at zoomDistance and raised to
            // at least 500: 300 gives 500, and 4000 with a cap of 1000 gives 1000.
            double currentDistance = viewport.f().b(new org.oscim.core.c(poi.getLatitude(), poi.getLongitude()));
            double distance = currentDistance > zoomDistance ? zoomDistance : currentDistance;
            if (distance < 500) {
                distance = 500;
            }
            if (viewport.d() < poi.getZoomLevel()) {
                viewport.a(poi.getZoomLevel());
            }
            viewport.a(lat, lon);
            animateToViewport((long) distance, viewport);
        }
    }

    /**
     * Moves the simulation marker and centres on it; the step panel is not touched.
     */
    @Override
    public void onAdventureItemSelected(AdventureSource.AdventureItem adventureItem) {
        emulationLayer.setLocation(adventureItem.location);
        selectAdventureItem(adventureItem);
    }

    /**
     * Moves the simulation marker and updates the panel with the new step.
     */
    @Override
    public void onAdventureLoaded(final AdventureSource.AdventureItem adventureItem, AdventureStep step) {
        emulationLayer.setLocation(adventureItem.location);
        handleStepChangedOnUi(adventureItem, step);
    }

    @Override
    public void onSignSelected(Work sign) {
        onSignSourceChanged(sign);
    }

    /**
     * Reloads the changed track with its points from the database and adds it to the overlay; an
     * unknown id changes nothing.
     */
    @Override
    public void onTrackChanged(Track track) {
        SQLiteDatabase db = DatabaseManager.getMainWritable();
        String query = "select * from " + "tracks" + " where " + "_id" + " = " + track.getId();
        Cursor cursor = db.rawQuery(query, null);

        if (cursor.moveToFirst()) {
            track = new Track(cursor);
            track.loadPoints(db);
            trackOverlayLayer.addTrack(track);
        }
        cursor.close();
        db.close();
    }

    /**
     * Called when a recording ends. Screen pinning is released, the last point applied, the
     * recording views reset, and the lock and first-fix state cleared, so the map stops following.
     */
    @SuppressLint("NewApi")
    @Override
    public void onPointAdded(TrackPoint point) {
        if (Preferences.getInstance().isGpsScreenPin() && Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            try {
                super.stopLockTask();
            } catch (Exception e) {
            }
        }
        updateLocation(point);
        directionPanel.setVisibility(View.INVISIBLE);
        adventureButton.setVisibility(View.GONE);
        poiImageView.setVisibility(View.GONE);
        poiBitmapView.setVisibility(View.GONE);
        trackButton.setEnabled(true);
        trackButton.setVisibility(View.VISIBLE);
        adventureStarted = false;
        clearTrackState();
        autoCenter = false;
        initialFixDone = false;
        Shared.applyRotationSetting(this, true);
        scheduleAutoHide(false);
        scheduleClearCaches();
    }

    /**
     * Marks the map as in the background before the sign screen opens, so fixes stop moving the
     * map until onResume. The sign starts new, with the active adventure's id when one exists.
     */
    public void startSign(TrackPoint gpsPoint, Sign sign) {
        if (gpsPoint == null) {
            return;
        }
        boolean isTracking = false;
        long adventureId = 0;
        if (tracker != null) {
            if (tracker.getActiveAdventure() != null) {
                adventureId = tracker.getActiveAdventure()
                        .getId();
            }
            isTracking = tracker.isTracking();
        }
        isInBackground = true;
        Intent intent = new Intent(this, ActivitySign.class);
        intent.putExtra("args_tracking", isTracking);
        intent.putExtra("args_adventure_id", adventureId);
        intent.putExtra("args_sign_id", 0L);
        intent.putExtra("args_sign_point_gps", gpsPoint);
        intent.putExtra("args_sign_point_cross", findLastTrackPoint());
        super.startActivity(intent);
    }

    /**
     * Network fixes only refresh the status rows. Other providers also run the download-prompt
     * check, maybe switch on the lock once, and update the map. Errors are logged.
     */
    @Override
    public void onPointUpdated(TrackPoint point, TrackingData data) {
        if (point == null) {
            return;
        }
        try {
            String provider = point.getProvider();
            if (provider != null && provider.equals(LocationManager.NETWORK_PROVIDER) == false) {
                checkDownloadPrompt(point);
                // showDistance is still false only before the first non-network fix, so the
                // centre-location preference turns the lock on at most once.
                if (showDistance == false && Preferences.getInstance().isCenterLocation()) {
                    setSimulating(true);
                }
                updateLocation(point);
                showDistance = true;
                // With a position to share, the floating menu offers it.
                if (floatingMenu != null && !(Shared.AppConfig.isSupportsSigns() && Shared.AppConfig.getSignType() == Sign.Type.Simple)) {
                    showShareLocation();
                }
            }
            updateStatusRows();
            gpsStatus.setStatus(point);
            // During a recording the statistics panel shows the recorded speed, otherwise the
            // fix's own speed.
            statisticsStatus.update(point, tracker.isTracking() ? data.getSpeed() : point.getSpeed());
        } catch (Exception ex) {
            AppBase.getInstance()
                    .getLogger()
                    .logException(ex, ActivityMap.class);
        }
    }

    @Override
    public void onDirections(TrackingDirections directions) {
        // Wait changes nothing. Stopped ends the simulation and clears the direction panel and
        // graph. Every other type fills the panel with an arrow, a text, distances, and the nearby
        // photo and POI buttons.
        if (directions.getTrackingType() != TrackingDirections.TrackingTypeEnum.Wait) {
            TrackType.TrackTypeEnum defaultType = TrackType.TrackTypeEnum.None;
            if (directions.getTrackingType() == TrackingDirections.TrackingTypeEnum.Stopped) {
                stopEmulationOnUi();
                directionPanel.setVisibility(View.GONE);
                if (activeLine != null) {
                    activeLine.setPosition(0.0, 1.0);
                }
                setMapMode(MapMode.None);
            } else {
                // labelPrefix and unitLabel are built in onCreate from the at_meters and meters
                // strings.
                distanceText.setText(labelPrefix + directions.getDistanceToTarget() + unitLabel);
                DirectionIcon icon = directionFor(directions.getBearing(), false);
                directionArrow2.setImageResId(icon.iconRes);
                Bitmap bitmap;
                String message;
                // Initializing and TrackingOut both draw ic_direction_arrow, rotated by the target
                // bearing about its centre, into a new bitmap. They build the go-to text from that
                // bearing and the distance, and differ only in the status text, and in TrackingOut
                // storing its type.
                if (directions.getTrackingType() == TrackingDirections.TrackingTypeEnum.Initializing) {
                    Bitmap arrow = BitmapFactory.decodeResource(super.getResources(), R.drawable.ic_direction_arrow);
                    bitmap = Bitmap.createBitmap(arrow.getWidth(), arrow.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    canvas.rotate(directions.getTargetBearing(), arrow.getWidth() / 2, arrow.getHeight() / 2);
                    canvas.drawBitmap(arrow, 0.0F, 0.0F, null);
                    message = super.getString(R.string.nav_go_to, formatDistance(directions.getTargetBearing()),
                            Float.valueOf(directions.getDistance()), super.getString(R.string.meters));
                    playAlert(directions.getAlert(), -1L);
                    showTrackingStatus(tracker.getStatus(Tracker.STATUS_INITIALIZING, null), directions.getTrackingType());
                } else if (directions.getTrackingType() == TrackingDirections.TrackingTypeEnum.TrackingOut) {
                    trackingType = directions.getTrackingType();
                    Bitmap arrow = BitmapFactory.decodeResource(super.getResources(), R.drawable.ic_direction_arrow);
                    bitmap = Bitmap.createBitmap(arrow.getWidth(), arrow.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    canvas.rotate(directions.getTargetBearing(), arrow.getWidth() / 2, arrow.getHeight() / 2);
                    canvas.drawBitmap(arrow, 0.0F, 0.0F, null);
                    message = super.getString(R.string.nav_go_to, formatDistance(directions.getTargetBearing()),
                            Float.valueOf(directions.getDistance()), super.getString(R.string.meters));
                    playAlert(directions.getAlert(), -1L);
                    showTrackingStatus(tracker.getStatus(Tracker.STATUS_TRACKING_OUT, null), directions.getTrackingType());
                } else {
                    trackingType = directions.getTrackingType();
                    long distance = directions.getDistance();
                    // For whole-number distances this means within Tracker.arrivalRadius, inclusive. The
                    // same test is repeated below for the alert.
                    boolean near = distance < Tracker.arrivalRadius + 1;
                    DirectionIcon stepIcon = directionFor(directions.getTargetBearing(), near);
                    bitmap = BitmapFactory.decodeResource(super.getResources(), stepIcon.iconRes);
                    AdventureStep currentStep = directions.getCurrentStep();
                    AdventureStep nextStep = directions.getNextStep();
                    // At the last step an end text is shown, when near only the direction,
                    // otherwise distance, direction and the next track type's description. A
                    // reached waypoint replaces all of these with the current step's text.
                    if (nextStep != null) {
                        TrackType.TrackTypeEnum trackType = TrackType.TrackTypeEnum.fromValue(nextStep.getTrackType());
                        if (nextStep.isLast()) {
                            message = super.getString(R.string.label_direction_string_end, Long.toString(distance));
                        } else if (near) {
                            message = super.getString(stepIcon.labelRes);
                        } else {
                            message = super.getString(R.string.label_direction_string, Long.toString(distance),
                                    super.getString(stepIcon.labelRes), super.getString(trackType.getDescriptionRes()));
                        }
                        // Alerts in order of priority: a reached waypoint plays the step alert
                        // with the long vibration. After it come the arrival radius, then between
                        // half and the whole turn radius, then between half and the whole waypoint
                        // radius. With a turn radius of 50, a distance of 40 alerts and 20 does
                        // not.
                        if (currentStep != null && directions.isWaypointReached()) {
                            message = currentStep.getText();
                            playStepAlert(directions.getAlert(), 0L, true);
                        } else if (distance < Tracker.arrivalRadius + 1) {
                            playAlert(directions.getAlert(), Tracker.arrivalRadius);
                        } else if (distance < Tracker.turnRadius + 1 && distance > Tracker.turnRadius / 2) {
                            playAlert(directions.getAlert(), Tracker.turnRadius);
                        } else if (distance < Tracker.waypointRadius + 1 && distance > Tracker.waypointRadius / 2) {
                            playAlert(directions.getAlert(), Tracker.waypointRadius);
                        }
                    } else {
                        message = "";
                    }
                }
                directionArrow.setImageBitmap(bitmap);
                // The text is kept while holdDirectionText is set, unless a waypoint was reached.
                // An empty text never clears the previous one.
                if ((!holdDirectionText || directions.isWaypointReached()) && !TextUtils.isEmpty(message)) {
                    directionText.setText(message);
                }
                // With 5000 total and 1200 covered, the line sits at 3800 of 5000 and the first
                // label shows 3800.
                long remaining = directions.getTotalDistance() - directions.getCoveredDistance();
                if (activeLine != null) {
                    activeLine.setPosition(remaining, directions.getTotalDistance());
                }
                // Written to the labels setMapMode bound last; durationText may be null in the
                // track mode.
                altitudeGainText.setText(numberFormat.format(remaining) + unitLabel);
                if (durationText != null) {
                    durationText.setText(numberFormat.format(directions.getCoveredDistance()) + unitLabel);
                }
                altitudeLossText.setText(numberFormat.format(directions.getLocation().getAltitude()) + unitLabel);
                AdventureStep currentStep = directions.getCurrentStep();
                if (currentStep != null) {
                    TrackType.TrackTypeEnum trackType = TrackType.TrackTypeEnum.fromValue(currentStep.getTrackType());
                    if (trackType != TrackType.TrackTypeEnum.None) {
                        titleText.setText(trackType.getTitle());
                        int iconRes = trackType.getIconRes();
                        int imageRes = iconRes == 0 ? R.drawable.ic_tracktype_hike : iconRes;
                        adventureImage.setImageResource(imageRes);
                    }
                }
                directionPanel.setVisibility(View.VISIBLE);
                // A new image is announced with a vibration only while the tag is empty. A second
                // image that follows directly keeps the first one's button until an update without
                // an image clears the tag.
                currentImage = directions.getNearbyImage();
                if (currentImage == null) {
                    adventureButton.setVisibility(View.GONE);
                    adventureButton.setTag("");
                } else {
                    String tag = (String) adventureButton.getTag();
                    if ((tag == null || tag.length() == 0) && !currentImage.getKey().equals(tag)) {
                        notifyTrackingEvent(Tracker.arrivalRadius, false, true, false);
                        adventureButton.setTag(currentImage.getKey());
                        BitmapDrawable imageDrawable = tracker.getActiveAdventure().getImageDrawable(currentImage, true);
                        adventureButton.setImageDrawable(imageDrawable);
                        adventureButton.setVisibility(View.VISIBLE);
                    }
                }
                // The POI button works like the photo button with the POI id as the tag, except
                // that a different POI replaces the shown one directly and plays the sound without
                // vibration.
                currentPoi = directions.getNearbyPoi();
                if (currentPoi == null) {
                    poiImageView.setVisibility(View.GONE);
                    poiImageView.setTag(Integer.valueOf(0));
                    poiBitmapView.setVisibility(View.GONE);
                } else if (currentPoi.getId() != ((Number) poiImageView.getTag()).longValue()) {
                    notifyTrackingEvent(Tracker.arrivalRadius, true, false, false);
                    poiImageView.setTag(Long.valueOf(currentPoi.getId()));
                    BitmapDrawable poiDrawable = currentPoi.getDrawable();
                    if (poiDrawable == null) {
                        Drawable iconDrawable = super.getResources().getDrawable(currentPoi.getIconRes());
                        poiImageView.setImageDrawable(iconDrawable);
                        poiImageView.setVisibility(View.VISIBLE);
                        poiBitmapView.setVisibility(View.GONE);
                    } else {
                        poiBitmapView.setImageDrawable(poiDrawable);
                        poiBitmapView.setVisibility(View.VISIBLE);
                        poiImageView.setVisibility(View.GONE);
                    }
                }
            }
            // The goto pointer layer follows isDirectionVisible only in the Initializing and
            // TrackingOut states; in every other state it gets a(false).
            if (directions.getTrackingType() != TrackingDirections.TrackingTypeEnum.Initializing
                    && directions.getTrackingType() != TrackingDirections.TrackingTypeEnum.TrackingOut) {
                directionsLayer.a(false);
            } else {
                directionsLayer.a(directions.isDirectionVisible());
            }
        }
    }

    @Override
    public void onWaypointChecked(Waypoint waypoint) {}

    @Override
    public void onWaypointSaved(Waypoint waypoint, boolean shouldExport) {
        // The saved waypoint becomes (or replaces) its marker on the point layer and may be
        // exported.
        TrackMarkerItem waypointMarker = new TrackMarkerItem(waypoint);
        pointLayer.updateItem(waypointMarker);
        map.c();
        if (shouldExport) {
            WaypointList waypointList = WaypointList.loadAll();
            waypointList.add(waypoint);
            shareKmlFile(Shared.ExchangeFile.KML, waypoint.getName(), null, waypointList);
        }
    }

    /**
     * Plays the alerts the preferences allow, then shows the text in a dialog that closes after
     * the timeout of 10.
     */
    @Override
    public void showText(String text) {
        Preferences preferences = Preferences.getInstance();
        if (preferences.isGpsNavigationVibrate()) {
            ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(new long[]{0L, 100L, 85L, 100L, 85L, 350L}, -1);
        }
        if (preferences.isGpsNavigationSound()) {
            RingtoneUtils.play(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        }
        sollerix.lib.utils.ConfirmDialog confirmDialog = new sollerix.lib.utils.ConfirmDialog(this);
        confirmDialog.setMessage(text);
        confirmDialog.setSingleButton(R.string.label_ok);
        confirmDialog.setTitle(R.string.msg_adventure_started);
        confirmDialog.setTimeout(10);
        confirmDialog.show();
    }

    /**
     * Position callback. Unless an update is already running or the user is touching the map, it
     * refreshes the coordinate rows for the new position at most once per 100 ms. Events other
     * than org.oscim.map.b.g hide the bubbles.
     */
    @Override
    public void a(org.oscim.event.a mapEvent, org.oscim.core.e position) {
        // skip while the user is touching the map or an update is already running
        if (!mapInteracting && !gpsEnabled) {
            long currentMillis = 0L;
            try {
                if (mapEvent != org.oscim.map.b.g) {
                    MapBubble.hideAll();
                }
                if (tracker == null) {
                    return;
                }
                currentMillis = Calendar.getInstance().getTimeInMillis();
                if (lastUpdateMillis > 0L && currentMillis - lastUpdateMillis < 100L) {
                    return;
                }
                gpsEnabled = true;
                updateTrackDisplay(tracker.getLastPoint(), tracker.getTrackingData(), false);
                createTrackMarkerAt(null, false, position);
            } catch (Exception ex) {
                AppBase.getInstance().getLogger().logException(ex, ActivityMap.class);
            }
            // The timestamp and the guard are reset even after an exception or a skipped update,
            // so the next event is not blocked.
            lastUpdateMillis = currentMillis;
            gpsEnabled = false;
        }
    }

    /**
     * Motion callback. Code 2 clears the first-fix state, so the map stops following, and
     * refreshes the centre coordinates under the same 100 ms limit. Codes 0 and 1 set and clear
     * mapInteracting, and each dismisses the popup.
     */
    @Override
    public void a(org.oscim.event.a mapEvent, org.oscim.event.e motionEvent) {
        if (motionEvent.a() == 2) {
            initialFixDone = false;
            if (resumePending) {
                autoCenter = false;
                resumePending = false;
                resumeUpdates();
            }
            if (gpsEnabled) {
                return;
            }
            long currentMillis = Calendar.getInstance().getTimeInMillis();
            lastLocationTime = currentMillis / 1000L;
            if (lastUpdateMillis > 0L && currentMillis - lastUpdateMillis < 100L) {
                return;
            }
            gpsEnabled = true;
            createTrackMarker(null, false);
            refreshMapItems();
            gpsEnabled = false;
        }
        if (motionEvent.a() == 0) {
            mapInteracting = true;
            popupMenu.dismiss();
        }
        if (motionEvent.a() == 1) {
            mapInteracting = false;
            popupMenu.dismiss();
        }
    }

    /**
     * Opens the dialog for the given state. When one is open for the other state, it is replaced;
     * one for the same state is left open.
     */
    @Override
    public void showPdopDialog(boolean highPdop) {
        if (pdopDialog == null) {
            pdopDialog = new PdopDialog();
            pdopDialog.configure(highPdop, new PdopDialog.OnClosedListener() {
                @Override
                public void onClosed() {
                    ActivityMap.this.pdopDialog = null;
                }
            });
            pdopDialog.show(super.getFragmentManager(), "Pdop");
        } else if (highPdop != pdopDialog.getValue()) {
            // state changed: replace the open dialog
            pdopDialog.dismiss();
            pdopDialog = null;
            showPdopDialog(highPdop);
        }
    }

    /**
     * A tap on the map closes the menus. When no bubble was open to hide, the shown adventure is
     * deselected.
     */
    @Override
    public boolean onTap(double longitude, double latitude, org.oscim.event.e motionEvent) {
        closeMenus();
        if (!MapBubble.hideAll()) {
            resetSelection();
        }
        return true;
    }

    /**
     * The coordinate, statistics and compass choices of the context menus. Any other id is not
     * handled.
     */
    public boolean onMenuItem(int itemId) {
        boolean handled;
        if (itemId == R.id.action_coordinates_type_dd) {
            handled = setCoordinatesType(Shared.CoordinatesType.DD);
        } else if (itemId == R.id.action_coordinates_type_dmm) {
            handled = setCoordinatesType(Shared.CoordinatesType.DMM);
        } else if (itemId == R.id.action_coordinates_type_dms) {
            handled = setCoordinatesType(Shared.CoordinatesType.DMS);
        } else if (itemId == R.id.action_coordinates_type_egsa) {
            handled = setCoordinatesType(Shared.CoordinatesType.EGSA);
        } else if (itemId == R.id.action_coordinates_type_utm) {
            handled = setCoordinatesType(Shared.CoordinatesType.UTM);
        } else if (itemId == R.id.action_statistics_type_a) {
            handled = setStatisticsType(Shared.StatisticsType.TypeA);
        } else if (itemId == R.id.action_statistics_type_b) {
            handled = setStatisticsType(Shared.StatisticsType.TypeB);
        } else if (itemId == R.id.action_statistics_type_c) {
            handled = setStatisticsType(Shared.StatisticsType.TypeC);
        } else if (itemId == R.id.action_compass_disable || itemId == R.id.action_compass_enable_2d
                || itemId == R.id.action_compass_enable_3d) {
            Compass.Mode compassMode = Compass.Mode.OFF;
            if (itemId == R.id.action_compass_disable) {
                compassMode = Compass.Mode.OFF;
                map.i().a(0.0);
                map.i().b(0.0F);
            } else if (itemId == R.id.action_compass_enable_2d) {
                map.i().b(0.0F);
                compassMode = Compass.Mode.C2D;
            } else if (itemId == R.id.action_compass_enable_3d) {
                compassMode = Compass.Mode.C3D;
            }
            compass.setMode(compassMode);
            Preferences.getInstance().setCompassMode(compassMode);
            if (compassMode == Compass.Mode.C3D) {
                compass.start();
            } else if (compassMode == Compass.Mode.OFF) {
                compass.setRotation(0.0F, 0.0F);
            }
            refreshTargetState();
            handled = true;
        } else {
            handled = false;
        }
        return handled;
    }

    /**
     * A missing POI gives null, which showPoi ignores.
     */
    public void loadPoi(long poiId) {
        SQLiteDatabase database = DatabaseManager.getMainWritable();
        Cursor cursor = database.rawQuery("select * from pois where _id = " + poiId, null);
        Poi poi = cursor.moveToFirst() ? new Poi(cursor) : null;
        cursor.close();
        database.close();
        showPoi(poi);
    }

    // a stored POI that the recording passes (PoiScanner)
    @Override
    public void onPointAdded(long poiId, int distance) {
        loadPoi(poiId);
    }

    // the map learns of these from its Tracker listener
    @Override
    public void onTrackSelected(long adventureId) {}

    @Override
    public void onTimeUpdated(long adventureId, long trackId) {}

    @Override
    public void onTrackRemoved(long adventureId) {}

    @Override
    public void onGpsStatusChanged(GpsStatus gpsStatus) {}

    /**
     * The end of a simulation run: the simulation stops, and bubbles and overlays are handled on
     * the UI thread.
     */
    @Override
    public void onAdventureProgress(AdventureSource.AdventureItem adventureItem) {
        stopEmulationOnUi();
        // The simulation thread reports the end, so the bubbles and the layers are handled on the
        // UI thread.
        super.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MapBubble.hideAll();
                ActivityMap.this.refreshMapOverlays();
            }
        });
    }

    /**
     * Exports all stored tracks plus this one as KML, named after the track, and shares the file.
     */
    public void exportTrack(Track track) {
        TrackList trackList = TrackList.loadAll();
        trackList.add(track);
        shareKmlFile(Shared.ExchangeFile.KML, track.getName(), trackList, null);
    }

    /**
     * A GPS fix first offers tracking of the shown adventure, or starts the background search. The
     * first fix of any provider then centres the map once at level 10.
     */
    @Override
    public void onLocationReceived(TrackPoint point) {
        if (point != null) {
            if (point.getProvider().equals(LocationManager.GPS_PROVIDER)) {
                if (!selectTrackPoint(point)) {
                    startWorkerThread();
                }
                if (!centeredOnFix) {
                    checkDownloadPrompt(point);
                }
            }
            // center the map on the first fix
            if (!centeredOnFix) {
                org.oscim.core.e position = new org.oscim.core.e();
                map.i().d(position);
                position.a(point.getLatitude(), point.getLongitude());
                position.a(10);
                map.a(position);
                centeredOnFix = true;
            }
        }
    }

    /**
     * A recording has started or continues: the recording panel is chosen by whether an adventure
     * is shown, the lock is switched on, and the map follows the point. The run button is kept
     * only for adventure tracking.
     */
    @Override
    @SuppressLint("NewApi")
    public void onTrackingDataUpdated(TrackPoint point, TrackingData trackingData) {
        if (point != null) {
            if (Preferences.getInstance().isGpsScreenPin() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                super.startLockTask();
            }
            setMapMode(adventureId == 0L ? MapMode.Track : MapMode.AdventureTrack);
            autoCenter = true;
            initialFixDone = true;
            altitudeGainText.setText("");
            if (durationText != null) {
                durationText.setText("");
            }
            altitudeLossText.setText("");
            directionPanel.setVisibility(View.VISIBLE);
            updateLocation(point);
            updateTrackDisplay(point, trackingData, true);
            boolean hasAdventure = tracker.getActiveAdventure() != null;
            trackButton.setEnabled(hasAdventure);
            trackButton.setVisibility(hasAdventure ? View.VISIBLE : View.GONE);
            if (hasAdventure) {
                currentAdventure = tracker.getActiveAdventure();
                adventureStarted = true;
            }
            if (Preferences.getInstance().isScreenAlwaysOn()) {
                enableScreenOn();
            }
        }
    }

    /**
     * The marker is matched by the waypoint's id, so a new TrackMarkerItem is enough to find it.
     */
    @Override
    public void onWaypointRemoved(Waypoint waypoint) {
        TrackMarkerItem waypointMarker = new TrackMarkerItem(waypoint);
        pointLayer.removeById(waypointMarker);
        map.c();
    }

    /**
     * Restores the rotation that downloadAdventures locked, then shows the error.
     */
    @Override
    public void onDownloadError(String text) {
        Shared.applyRotationDefault(this);
        showMessageDialog(text);
    }

    /**
     * Only for the vendor app while no tile download runs. An automatic call is made once per
     * activity and stays silent; checkState marks an explicit request from the menu.
     */
    public void checkMapDownload(boolean checkState) {
        if (AppBase.isVendorApp() && !TileDownloadService.isRunning() && (checkState || !mapDownloadPrompted)
                && mapConfig != null) {
            mapDownloadPrompted = true;
            Preferences preferences = Preferences.getInstance();
            // An automatic check is skipped after a recently stopped download, for a non-cacheable
            // map, with the feature disabled, or when the download status is already enabled.
            if (checkState || !preferences.isDownloadStoppedRecently(false)) {
                if (!mapConfig.isCacheable()) {
                    if (checkState) {
                        showMessageDialog(super.getString(R.string.msg_map_no_download));
                    }
                } else {
                    boolean enabled = AppBase.getInstance().isFeatureEnabled();
                    if (!checkState) {
                        if (!enabled) {
                            return;
                        }
                    } else {
                        // An explicit request with the feature disabled and no stored boundary
                        // downloads the visible area instead. The boundary is stored and the
                        // stopped flag cleared before the service starts.
                        GeoBounds bounds = preferences.getAdventureBoundary();
                        // without stored bounds fall back to the visible map area
                        if (!enabled && bounds == null) {
                            org.oscim.core.a mapViewArea = map.a(0);
                            if (mapViewArea == null) {
                                return;
                            }
                            bounds = new GeoBounds(mapViewArea);
                            DownloadStatus.load();
                            if (DownloadStatus.isEnabled()) {
                                preferences.resetLastDownload();
                            }
                        }
                        preferences.setAdventureBoundary(bounds);
                        preferences.setDownloadStopped(false);
                    }
                    DownloadStatus.load();
                    if (DownloadStatus.isEnabled()) {
                        if (!checkState) {
                            return;
                        }
                        preferences.resetLastDownload();
                    }
                    if (checkState) {
                        preferences.setDontDownloadMap(0);
                    }
                    AppBase.setServiceRunning(AppBase.getInstance().getTileDownloadIntent(), true);
                }
            }
        }
    }

    @Override
    public boolean onLongPress(double longitude, double latitude, org.oscim.event.e motionEvent) {
        MapBubble.hideAll();
        // A long press puts the target there; the distance row then measures to it.
        updateTrackPoint(new TrackPoint(latitude, longitude));
        return true;
    }

    /**
     * Double taps are left to the map.
     */
    @Override
    public boolean onDoubleTap(double longitude, double latitude, org.oscim.event.e motionEvent) {
        return false;
    }

    @Override
    public void onWaypointSelected(Waypoint waypoint) {}

    /**
     * The message gets blank lines above and below; the OK button only closes the dialog.
     */
    public void showMessageDialog(String message) {
        View titleView = DialogUtils.createTitleView(super.getLayoutInflater(), R.drawable.ic_launcher,
                super.getString(R.string.app_name));
        new AlertDialog.Builder(this).setMessage("\n" + message + "\n").setPositiveButton(R.string.label_ok, null)
                .setCustomTitle(titleView).show();
    }

    /**
     * Routines for Base Activity
     */

    @Override
    protected void onCreate(final Bundle state) {
        super.onCreate(state);
        // The prefix and unit that onDirections wraps around distances.
        unitLabel = " " + super.getString(R.string.meters);
        labelPrefix = super.getString(R.string.at_meters) + " ";
        // Set early, because the static helpers may be called while the rest of onCreate still
        // runs.
        instance = this;
        initState();
        timeReceiver = new TimeReceiver(this);
        super.setContentView(R.layout.activity_map);

        ActionBar actionBar = super.getActionBar();
        try {
            // The icon is removed where the action bar allows it; a failure is ignored.
            actionBar.setIcon(null);
        } catch (Exception ignored) {
        }
        String title;
        if (DebugConfig.isDebug()) {
            title = "-- DEBUG --";
        } else {
            title = super.getString(R.string.app_name_short);
        }
        actionBar.setTitle(title);
        if (AppBase.getConfig().getSubtitle().length() != 0) {
            String subtitle = super.getString(R.string.app_name_sub);
            if (!title.equals(subtitle)) {
                actionBar.setSubtitle(subtitle);
            }
        }
        // The order below matters. initViews computes mapBounds before the paddings use it,
        // setupDrawer sets contentFrame before its padding, and every view lookup comes before
        // setupMap, whose first layer pass already writes into those views.
        disablePermanentMenuKey();
        numberFormat = NumberFormat.getInstance();
        initViews();
        // The data store also acts as the plugin hook; it learns of the map before the drawer and
        // layers exist, and is told of the map view in setupMap.
        plugin = AppBase.getInstance().getDataStore();
        plugin.setMap(this);
        setupDrawer(actionBar);

        compassIcon = (ImageView) super.findViewById(R.id.imgCross);
        bottomBar = (RelativeLayout) super.findViewById(R.id.frameBottomStatus);
        statusPanel = (RelativeLayout) super.findViewById(R.id.frameStatus1);
        gpsStatus = (StatusGpsInfo) super.findViewById(R.id.frameStatus2);
        statisticsStatus = (StatusStatistics) super.findViewById(R.id.frameStatus3);
        status1Text = (TextView) super.findViewById(R.id.txtStatus1);
        status2Text = (TextView) super.findViewById(R.id.txtStatus2);
        status3Text = (TextView) super.findViewById(R.id.txtStatus3);
        status4Text = (TextView) super.findViewById(R.id.txtStatus4);
        distanceText = (TextView) super.findViewById(R.id.txtDistance);
        adventureInfoLayout = (RelativeLayout) super.findViewById(R.id.frameGraphAdventureSimulation);
        adventureInfoLayout.setVisibility(View.GONE);
        adventureTrackLayout = (RelativeLayout) super.findViewById(R.id.frameGraphAdventureTrack);
        adventureTrackLayout.setVisibility(View.GONE);
        graphTrackFrame = (RelativeLayout) super.findViewById(R.id.frameGraphTrack);
        graphTrackFrame.setVisibility(View.GONE);
        activeLayout = graphTrackFrame;
        elevationGraph = (AdventureGraph) super.findViewById(R.id.adventureGraphBig);
        speedGraph = (AdventureGraph) super.findViewById(R.id.adventureGraphSmall);
        titleText = (TextView) super.findViewById(R.id.txtAdventureNameBig);
        adventureImage = (ImageView) super.findViewById(R.id.imgAdventureTypeBig);
        activityIcon = (ImageView) super.findViewById(R.id.imgAdventureSign);
        ((StateButton) super.findViewById(R.id.imgAdventureDetailsBig)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityMap.this.openAdventureDetails();
            }
        });
        ((StateButton) super.findViewById(R.id.imgAdventureDetailsSmall))
                .setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityMap.this.openAdventureDetails();
            }
        });
        trackButton = (StateButton) super.findViewById(R.id.imgAdventureRunBig);
        trackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityMap.this.toggleEmulation();
            }
        });
        loopButton = (StateButton) super.findViewById(R.id.imgAdventureLock);
        loopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityMap.this.toggleAdventureStarted();
            }
        });
        ((StateButton) super.findViewById(R.id.imgAdventureInfoBig)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityMap.this.openAdventureDialog();
            }
        });
        cardPanel = (RelativeLayout) super.findViewById(R.id.layoutGraphBig);
        expandButton = (StateButton) super.findViewById(R.id.imgAdventureHide);
        expandButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityMap.this.closeAdventure();
            }
        });
        adventureButton = (StateButton) super.findViewById(R.id.imgPhotoLarge);
        adventureButton.setTag("");
        adventureButton.setVisibility(View.GONE);
        adventureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityMap.this.openImageViewer(currentAdventure, currentImage);
            }
        });
        poiImageView = (StateButton) super.findViewById(R.id.imgPoiLarge);
        poiImageView.setTag(Integer.valueOf(0));
        poiImageView.setVisibility(View.GONE);
        poiImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityMap.this.showPoiInfo();
            }
        });
        poiBitmapView = (StateButton) super.findViewById(R.id.imgPoiSmall);
        poiBitmapView.setTag(Integer.valueOf(0));
        poiBitmapView.setVisibility(View.GONE);
        poiBitmapView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityMap.this.showPoiInfo();
            }
        });
        // Called after statusPanel, gpsStatus and statisticsStatus are looked up, because it
        // switches their visibility.
        setStatisticsType(Preferences.getInstance().getStatisticsType());
        initGraphs();
        altitudeLine = (VerticalLine) super.findViewById(R.id.lineGraphVerticalBig);
        adventureTrackLine = (VerticalLine) super.findViewById(R.id.lineGraphVerticalSmall);
        emulationPanel = (RelativeLayout) super.findViewById(R.id.frameAdventureEmulationBig);
        emulationPanel.setVisibility(View.INVISIBLE);
        distanceLabel = (TextView) super.findViewById(R.id.txtDistanceLeftBig);
        speedLabel = (TextView) super.findViewById(R.id.txtDistanceRightBig);
        avgSpeedLabel = (TextView) super.findViewById(R.id.txtAltitudeBig);
        adventurePrimaryLabel = (TextView) super.findViewById(R.id.txtDistanceLeftSmall);
        adventureSecondaryLabel = (TextView) super.findViewById(R.id.txtDistanceRightSmall);
        adventureTertiaryLabel = (TextView) super.findViewById(R.id.txtAltitudeSmall);
        distanceLeftTrackText = (TextView) super.findViewById(R.id.txtDistanceLeftTrack);
        altitudeTrack = (TextView) super.findViewById(R.id.txtAltitudeTrack);
        maxAltitudeText = (TextView) super.findViewById(R.id.txtAltitudeMax);
        minAltitudeText = (TextView) super.findViewById(R.id.txtAltitudeMin);
        speedText = (TextView) super.findViewById(R.id.txtSpeed);
        speedAvgText = (TextView) super.findViewById(R.id.txtSpeedAvg);
        infoLayout = (LinearLayout) super.findViewById(R.id.frameAdventureInfo);
        infoLayout.setVisibility(View.INVISIBLE);
        directionPanel = (RelativeLayout) super.findViewById(R.id.frameNavigation);
        directionPanel.setVisibility(View.GONE);
        ((RelativeLayout) super.findViewById(R.id.frameControlsTop)).setPadding(0, mapBounds.top, 0, 0);
        coordinatesText = (TextView) super.findViewById(R.id.txtAdventureDirection);
        directionText = (TextView) super.findViewById(R.id.txtNavigation);
        metersText = (TextView) super.findViewById(R.id.txtMeters);
        directionArrow = (ImageDirection) super.findViewById(R.id.imgNavigation);
        directionArrow2 = (ImageDirection) super.findViewById(R.id.imgDirection);
        if (Shared.AppConfig.isSupportsSigns() && Shared.AppConfig.getSignType() == Sign.Type.Simple) {
            pathControl = (PathWorksControl) super.findViewById(R.id.pathWorksControl);
        }
        adventureDirectionBigImage = (ImageView) super.findViewById(R.id.imgAdventureDirectionBig);
        adventureDistanceText = (TextView) super.findViewById(R.id.txtAdvLength);
        hintView = (TextView) super.findViewById(R.id.txtAdvTime);
        messageView = (TextView) super.findViewById(R.id.txtAdvDifficult);
        contentFrame.setPadding(0, mapBounds.top, 0, 0);
        // The map layers come after every view lookup, because building them already shows state in those views.
        setupMap();
        // The floating and popup menus come after the layers; initLocation comes last because
        // refreshDrawer needs both the tracker and the floating menu.
        initControls();
        AdventureTasks.getInstance().addListener(this);
        TrackingEvents.addListener(this);
        restoreState();
        initLocation();
        // The custom transition is applied unless this is the Sollerix app and it has not been
        // started.
        if (AppBase.isStarted() || !AppBase.isVendorApp()) {
            super.overridePendingTransition(R.anim.fore_right, R.anim.fore_left);
        }
        // Extras and the start-up dialogs wait 750 ms, so the map has its first position before
        // they animate or prompt.
        Intent intent = super.getIntent();
        if (intent != null) {
            final Bundle extras = intent.getExtras();
            if (extras != null) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ActivityMap.this.readArguments(extras);
                    }
                }, 750L);
            }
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
        // The hooks and the app are told once everything is built, so a hook that calls back finds
        // the map ready.
        ActivityHooks.register(this);
        AppBase.getInstance().onActivityStart(this);
        plugin.onActivityAttached(this);
    }

    /**
     * Request codes: 1001 map, 1002 adventure list or details, 1003 settings, 1004 data, 1005
     * favorites, 1006 work item, 1007 projects. A successful 1001 skips the rest, including the
     * super call.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // 1006 returns either a saved id, to update that sign, or a deleted id, to remove it; with
        // neither, the whole work-item layer reloads.
        if (requestCode == 1006 && resultCode == RESULT_OK) {
            long sourceId = data.getLongExtra("id", 0);
            if (sourceId == 0) {
                long deletedId = data.getLongExtra("deleted_id", 0);
                if (deletedId == 0) {
                    refreshWorkItemLayer();
                } else {
                    this.refreshAdventureById(deletedId);
                }
            } else {
                this.selectAdventureById(sourceId);
            }
        }
        if (requestCode == 1007 && resultCode == RESULT_OK) {
            this.refreshItemLayers();
        }
        if (requestCode == 1001 && resultCode == Activity.RESULT_OK) {
            String mapUrl = data.getStringExtra("MAP_SOURCE");
            this.loadMap(mapUrl);

        } else {
            // Adventure results may refresh the markers, open the list again, or start an
            // adventure with an optional POI. Missing extras return before the super call.
            if (requestCode == 1002 && resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    Bundle args = data.getExtras();
                    if (args == null) {
                        return;
                    }

                    if (args.getBoolean("ADVENTURES_FILTER", false)) {
                        this.refreshLayers();
                    }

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

            // Settings and favorites may have changed what the overlays show, whatever the result
            // code.
            if (requestCode == 1003 || requestCode == 1005) {
                this.clearState();
            }

            // Data results are read whatever the result code. Missing data throws inside the try
            // and returns.
            if (requestCode == 1004) {
                Bundle args = null;
                try {
                    args = data.getExtras();

                } catch (Exception ignored) {
                }

                if (args == null) {
                    return;
                }

                if (args.getBoolean("TRACK_CHANGE", false) && this.trackOverlayLayer != null) {
                    this.trackOverlayLayer.reload();
                }
                if (args.getBoolean("POINT_CHANGE", false) && this.pointLayer != null) {
                    this.pointLayer.reload();
                }

                long trackId = args.getLong("TRACK_FOCUS");
                if (trackId > 0) {
                    this.showTrack(trackId);
                }

                long pointId = args.getLong("POINT_FOCUS");
                if (pointId > 0) {
                    this.centerOnWaypoint(pointId);
                }
                this.applyBoundary(args);
            }

            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * A press only hides the bubbles and leaves the gesture to the map.
     */
    @Override
    public boolean onPress(double longitude, double latitude, org.oscim.event.e event) {
        MapBubble.hideAll();
        return false;
    }

    // the map stays open when the start screen finishes
    @Override
    public boolean isHookActive() {
        return true;
    }

    /**
     * A close request from the hooks finishes the activity directly, without exitApp's saving.
     */
    @Override
    public void onCloseRequested() {
        finish();
    }

    /**
     * Refills poiLayer when it exists.
     */
    public void refreshPoiMarkers() {
        if (this.poiLayer != null) {
            this.poiLayer.populate();
        }
    }

    // status bar and action bar height on top, navigation bar height on bottom
    @SuppressLint("NewApi")
    public Rect getSystemBarInsets() {
        // Example: a 63 px status bar and a 147 px action bar give top 210. Before Lollipop only
        // the action bar counts and bottom stays 0, since the navigation-bar height is read only
        // for translucent bars.
        Rect rect = new Rect();
        boolean translucentBars = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        Resources resources = getResources();
        if (translucentBars) {
            int identifier = resources.getIdentifier("status_bar_height", "dimen", "android");
            if (identifier > 0) {
                rect.top = resources.getDimensionPixelSize(identifier);
                showStatusBar(rect.top);
            }
        }
        TypedArray array = super.getTheme().obtainStyledAttributes(new int[]{android.R.attr.actionBarSize});
        int top = rect.top;
        rect.top = (int) array.getDimension(0, 0.0F) + top;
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

    /**
     * Each press undoes one thing, in this order: drawer, popup, bubbles, expanded floating menu.
     * During a recording or simulation, back does nothing; a shown adventure is deselected unless
     * it is started. Only after that does the app exit.
     */
    @Override
    public void onBackPressed() {
        if (this.drawerLayout.isDrawerOpen(contentFrame)) {
            drawerLayout.closeDrawer(contentFrame);

            return;

        } else if (this.popupMenu.isShowing()) {
            popupMenu.dismiss();
            return;

        } else if (MapBubble.hideAll()) {
            return;
        }

        // check floating menu
        if (this.floatingMenu.collapse()) {
            return;

        } else if (this.tracker != null) {
            if (this.tracker.isTracking()) {
                return;
            }
        }
        if (this.isSimulating) {
            return;
        }

        if (this.adventureLayer != null && this.adventureLayer.g()) {
            if (this.adventureStarted == false) {
                this.resetSelection();
            }
            return;
        }

        // Asking before closing happens only for the Sollerix app when it is not started.
        // Otherwise back exits at once.
        if (AppBase.isVendorApp() && AppBase.isStarted() == false) {
            final View titleView = DialogUtils.createTitleView(super.getLayoutInflater(), R.drawable.ic_launcher, super.getString(R.string.app_name));
            new AlertDialog.Builder(this).setMessage("\n" + super.getString(R.string.msg_close_app) + "\n")
                    .setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            exitApp();
                        }
                    }).setNegativeButton(R.string.label_no, null)
                    .setCustomTitle(titleView).show();

        } else {
            exitApp();
        }
    }

    /**
     * The drawer toggle and the compass both depend on the new orientation.
     */
    @Override
    public void onConfigurationChanged(final Configuration config) {
        super.onConfigurationChanged(config);
        if (this.drawerToggle != null) {
            drawerToggle.onConfigurationChanged(config);
        }
        if (compass != null) {
            compass.refresh();
        }
    }

    /**
     * Same choices as onMenuItem, for the framework's context menu; ids it does not handle go to
     * the super method.
     */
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

        // Only the three compass ids reach the compass switch; compassMode starts as OFF, so only
        // the two enable ids change it.
        if (id != R.id.action_compass_disable && id != R.id.action_compass_enable_2d && id != R.id.action_compass_enable_3d) {
            return super.onContextItemSelected(menuItem);
        }
        Compass.Mode compassMode = Compass.Mode.OFF;
        if (id == R.id.action_compass_disable) {
            compassMode = Compass.Mode.OFF;
            map.i().a(0.0);
            map.i().b(0.0f);

        } else if (id == R.id.action_compass_enable_2d) {
            map.i().b(0.0f);
            compassMode = Compass.Mode.C2D;
        } else if (id == R.id.action_compass_enable_3d) {
            compassMode = Compass.Mode.C3D;
        }
        compass.setMode(compassMode);

        Preferences.getInstance().setCompassMode(compassMode);
        if (compassMode == Compass.Mode.C3D) {
            compass.start();

        } else if (compassMode == Compass.Mode.OFF) {
            compass.setRotation(0.0f, 0.0f);
        }

        this.refreshTargetState();
        // Every compass id counts as handled.
        return true;
    }

    // support methods and handlers
    public void getCurrentLocation(boolean option) {
        TrackPoint point = null;
        if (this.tracker != null) {
            point = this.tracker.getLastPoint();
            if (point != null && LocationManager.GPS_PROVIDER.equals(point.getProvider()) == false) {
                point = null;
            }
        }
        if (point == null) {
            point = this.createTrackMarker(null, false).getPoint();
        }
        if (point == null) {
            return;
        }
        final TrackPoint selected = point;

        final PointPickerDialog dialog = new PointPickerDialog();
        dialog.setOptions(false, option);
        dialog.setOnPointSelectedListener(new PointPickerDialog.OnPointSelectedListener() {
            @Override
            public void onPointSelected(int index) {
                ActivityMap.this.openWorkItem(index, selected);
            }
        });
        dialog.show(super.getSupportFragmentManager(), "SelectPoint");
    }

	/**
	 * The app-info item shows for the main app when its type id is below the threshold type's and
	 * the sign type is not Simple.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = super.getMenuInflater();
		inflater.inflate(R.menu.main, menu);
		boolean hasSigns = Shared.AppConfig.isSupportsSigns() && Shared.AppConfig.getSignType() == Sign.Type.Simple;
		boolean isTopoNavigator = AppBase.isMainApp() && Shared.AppConfig.getAppType().getId() < Shared.AppType.TopoNavigator.getId();
		MenuItem appInfo = menu.findItem(R.id.action_app_info);
		if (appInfo != null) {
			appInfo.setVisible(isTopoNavigator && !hasSigns);
		}
		// The project screens need the signs database, the sites screen the sites of a Sites app.
		menu.findItem(R.id.action_projects).setVisible(Shared.AppConfig.isSupportsSigns());
		menu.findItem(R.id.action_select_project).setVisible(Shared.AppConfig.isSupportsSigns());
		menu.findItem(R.id.action_sites).setVisible(Shared.AppConfig.getAppType() == Shared.AppType.Sites);

		return true;
	}

	/**
	 * Stops the receiver and removes the listeners before releaseMap, so no callback reaches a
	 * released map.
	 */
	@Override
	protected void onDestroy() {
		stopTimeReceiver(false);
		AdventureTasks.getInstance().removeListener(this);
		TrackingEvents.removeListener(this);
		releaseMap();
		super.onDestroy();
	}

	/**
	 * The hardware menu key toggles the drawer; every other key goes to the framework.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		switch (keyCode) {
			case KeyEvent.KEYCODE_MENU:
				toggleDrawer();
				break;
			default:
				result = super.onKeyDown(keyCode, event);
				break;
		}
		return result;
	}

	/**
	 * Cache clearing is scheduled on the app rather than done here.
	 */
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		scheduleClearCaches();
	}

	/**
	 * The drawer toggle gets the first chance at the home button.
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		return (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) || super.onMenuItemSelected(featureId, item);
	}

	/**
	 * A new intent reuses this activity; its extras go through readArguments at once, without the
	 * 750 ms delay of onCreate.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			super.overridePendingTransition(R.anim.fore_right, R.anim.fore_left);

			readArguments(intent.getExtras());
		}
	}

	/**
	 * Options-menu items share handleMenuAction with the drawer; unknown ids go to the framework.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return handleMenuAction(item.getItemId()) || super.onOptionsItemSelected(item);
	}

	/**
	 * In the background, the time receiver is stopped, the map and compass paused, and the
	 * position saved, so the next start reopens at the same view.
	 */
	@Override
	protected void onPause() {
		stopTimeReceiver(false);
		isInBackground = true;

		if (mapView != null) {
			mapView.onPause();
		}
		if (compass != null) {
			compass.stop();
		}

		saveMapPosition();

		if (tracker != null) {
			tracker.pauseView();
		}

		super.onPause();
	}

	/**
	 * Syncs the toggle icon with the drawer state once the layout is restored.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (drawerToggle != null) {
			drawerToggle.syncState();
		}
	}

	/**
	 * Adds nothing to the framework behaviour.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Resumes the sensors, the map and the compass. The saved coordinates type is applied again,
	 * and the tracker view reconnects 500 ms later.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		AppBase.setCurrentActivity(this);

		TrackingService.resumeSensors();
		ActivityHooks.onActivityResumed();
		AppBase.setActivityType(Shared.AppActivityType.Map);
		// A non-numeric coordinates preference keeps the current coordinates type. It is only
		// logged, and the resume steps below still run.
		try {
			// The preference is stored as the string of an integer value, written by
			// setCoordinatesType.
			Shared.CoordinatesType type = Shared.CoordinatesType.fromValue(Integer.parseInt(Preferences.getInstance().getCoordinatesOutput()));
			setCoordinatesType(type);
		} catch (Exception e) {
			AppBase.getInstance().getLogger().logException(e);
		}

		if (mapView != null) {
			mapView.onResume();
		}
		if (compass != null) {
			compass.start();
		}
		// onPause stopped it; the nearby-adventure search runs again on each minute tick.
		registerTimeReceiver();

		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				resumeTracking();
			}
		}, 500);

		isInBackground = false;
	}

	/**
	 * The bar is shown again for the next start, and the position saved as in onPause.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Cleared on stop, unless another activity has already resumed, and set again in onResume.
		if (AppBase.getCurrentActivity() == this) {
			AppBase.setCurrentActivity(null);
		}

		isInBackground = true;

		if (mapView != null) {
			mapView.onPause();
		}

		saveMapPosition();

		scheduleAutoHide(true);
	}

	/**
	 * Every level except TRIM_MEMORY_MODERATE schedules cache clearing.
	 */
	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		if (level != ComponentCallbacks2.TRIM_MEMORY_MODERATE) {
			scheduleClearCaches();
		}
	}

	/**
	 * The map object, or null before initLayers or after releaseMap.
	 */
	public org.oscim.map.b getMap() {
		return this.map;
	}

	/**
	 * Builds the position text in the chosen format, with EGSA grid values for EGSA. With a SIM
	 * the user chooses between share and SMS; otherwise the share chooser opens. Without a fix
	 * nothing happens, and the item still counts as handled.
	 */
	public boolean shareCurrentPosition() {
		if (tracker != null) {
			final TrackPoint point = tracker.getLastPoint();
			if (point != null) {
				double lat = point.getLatitude();
				double lon = point.getLongitude();
				String pos;
				if (coordinatesType == Shared.CoordinatesType.UTM) {
					pos = UtmFormat.formatUtm(lat, lon);
				} else {
					int stringRes = R.string.label_share_body;
					if (coordinatesType == Shared.CoordinatesType.EGSA) {
						stringRes = R.string.label_share_body_egsa;
						CoordinateConverter.Cartesian point2 = new CoordinateConverter().wgs84ToGrid(lat, lon);
						if (point2 != null) {
							lat = point2.x;
							lon = point2.y;
						}
					}
					pos = super.getString(stringRes, CoordinateFormat.formatCoordinate(coordinatesType, lat, true),
							CoordinateFormat.formatCoordinate(coordinatesType, lon, false));
				}

				if (!hasSimCard()) {
					shareLocation(point, pos);
				} else {
					DialogSendTo dialog = new DialogSendTo();
					final String p = pos;
					dialog.setSendToListener(new DialogSendTo.SendToInterface() {
						@Override
						public void onSendToSelected(DialogSendTo.SendToInterface.SendToType sendToType) {
							if (sendToType == DialogSendTo.SendToInterface.SendToType.Share) {
								shareLocation(point, p);
							} else {
								sendSms(p);
							}
						}
					});
					dialog.show(super.getSupportFragmentManager(), "SendTo");
				}
			}
		}

		return true;
	}

	public boolean openSigns() {
		Intent signActivity = new Intent(ActivityMap.this, ActivitySigns.class);
		super.startActivity(signActivity);
		return true;
	}

	/**
	 * Passes the visible area to the adventure list. With no visible bounds nothing opens, and the
	 * item still counts as handled.
	 */
	public boolean openAdventures() {
		org.oscim.core.a bounds = map.a(0);
		if (bounds != null) {
			Intent adventureActivity = new Intent(ActivityMap.this, ActivityAdventures.class);
			adventureActivity.putExtra("lat_min", bounds.g());
			adventureActivity.putExtra("lat_max", bounds.e());
			adventureActivity.putExtra("lon_min", bounds.h());
			adventureActivity.putExtra("lon_max", bounds.f());
			super.startActivityForResult(adventureActivity, 1002);
		}

		return true;
	}

	public boolean openSites() {
		Intent signActivity = new Intent(ActivityMap.this, ActivitySites.class);
		super.startActivity(signActivity);
		return true;
	}

	/**
	 * Returns under 1005, after which onActivityResult refreshes everything.
	 */
	public boolean openFavorites() {
		Intent intent = new Intent(ActivityMap.this, ActivityFavorites.class);
		super.startActivityForResult(intent, 1005);
		return true;
	}

	/**
	 * Refreshes the coordinate rows from the map centre or the tracked point.
	 */
	@Override
	public void refreshCoordinates() {
		createTrackMarker(null, false);
	}

	/**
	 * Collapses the floating menu and dismisses the popup; the drawer is left as it is.
	 */
	public void closeMenus() {
		floatingMenu.collapse();
		popupMenu.dismiss();
	}

	public boolean openPois() {
		super.startActivity(new Intent(this, ActivityPois.class));
		return true;
	}

	public boolean openAbout() {
		super.startActivity(new Intent(this, ActivityAbout.class));
		return true;
	}

	public boolean openHelp() {
		HelpLauncher.open(this);
		return true;
	}

    // ---------------------------------------------------------------- start-up steps of onCreate

    // state that the layout and the layers read while they are built
    private void initState() {
        // Read before the layout is built, because setStatisticsType later in onCreate starts from
        // the stored type.
        statisticsType = Preferences.getInstance().getStatisticsType();
        mapMode = MapMode.None;
    }

    // views that the other steps use and no lookup of onCreate binds
    private void initViews() {
        updateMapBounds();
        defaultLayout = (RelativeLayout) super.findViewById(R.id.frameBottomStatus);
        // the step and status texts of the info panel
        messageText = new TextView(this);
        ((LinearLayout) super.findViewById(R.id.frameAdventureInfo)).addView(messageText);
    }

    // the graph panels start hidden, the default status below the map shows
    private void initGraphs() {
        setMapMode(MapMode.None);
    }

    // the version check, beside initLayers' own empty adventure, before any extras are read
    private void setupMap() {
        initLayers();
        checkVersion();
        if (mapView != null) {
            plugin.onMapViewCreated(mapView);
        }
    }

    // the floating menu first, because opening the left popup collapses it
    private void initControls() {
        buildFloatingMenu();
        initPopupMenu();
    }

    // the saved tracks, waypoints and signs of the current project come back on the map
    private void restoreState() {
        if (map != null) {
            refreshItemLayers();
        }
    }

    // the tracker binds the tracking service; the first fix it reports centres the map
    private void initLocation() {
        createTracker();
        refreshDrawer();
    }

    private void checkStartupDialogs() {
        startFirstRun();
        // the startup help overlay, once a session while "show at startup" stays checked
        if (Preferences.getInstance().isShowStartUp() && !Preferences.getInstance().isShowStartUpHelpInstance()) {
            Preferences.getInstance().setShowStartUpHelpInstance(true);
            super.startService(new Intent(this, StartupScreen.class));
        }
        checkMapDownload(false);
        scheduleRefresh();
    }

    // settings or favorites may have changed what the overlays show
    private void clearState() {
        refreshAll();
        refreshMenu();
    }

    // ---------------------------------------------------------------- tracking helpers

    private boolean canStartTracking() {
        // Recording can start only with a tracker and no recording already running.
        return tracker != null && !tracker.isTracking();
    }

    // an adventure found nearby or picked from the list is recorded from its nearest start
    private void onAdventureChosen(Adventure adventure) {
        // A null choice is ignored. -1 makes the tracker pick the start itself.
        if (adventure != null) {
            startTracking(adventure, -1);
            refreshMenu();
        }
    }

    // the display after a recording ended: the layers that tracking hid come back
    private void clearTrackState() {
        // Each layer or control that startTracking put aside comes back, and the screen-on state
        // follows the preference again.
        setMapMode(MapMode.None);
        trackButton.setImageResource(R.drawable.ic_run);
        trackButton.setChecked(false);
        setPathWorksVisible(false);
        setPoiLayerEnabled(true);
        if (trackOverlayLayer != null) {
            trackOverlayLayer.a(true);
        }
        if (adventureCompassLayer != null) {
            adventureCompassLayer.a(true);
        }
        refreshMenu();
        updateWakeState(false);
    }

    // with the location lock switched on, the map follows the last fix at once when there is one
    private boolean hasInitialFix() {
        // Returns false without a tracker or a fix; otherwise the fix goes through updateLocation.
        TrackPoint point = tracker == null ? null : tracker.getLastPoint();
        if (point == null) {
            return false;
        }
        updateLocation(point);
        return true;
    }

    private boolean tryCenterOnPoint(boolean animate, TrackPoint point) {
        if (point == null && tracker != null) {
            point = tracker.getLastPoint();
        }
        if (point == null || map == null) {
            return false;
        }
        if (animate) {
            animateToCenter(1000L, point.toGeoPoint());
        } else {
            org.oscim.core.e position = map.h();
            position.a(point.toGeoPoint());
            map.a(position);
        }
        return true;
    }

    private void onCenterFailed() {
        showMessageDialog(super.getString(R.string.msg_wait_for_gps_fix));
    }

    // the tracked point counts as the map centre when both are within 20 screen pixels
    private boolean isNearby(TrackPoint point, TrackPoint other) {
        if (point == null || other == null) {
            return false;
        }
        // The threshold scales with the map: at 2.5 metres per pixel, points up to 50 m apart
        // count as nearby.
        double metersPerPixel = org.oscim.core.MercatorProjection.a(point.getLatitude(), map.h().c());
        return point.distanceTo(other) <= metersPerPixel * 20;
    }

    // a point is shown as it is while the map centre is on it; otherwise the centre is shown
    private boolean isPointValid(TrackPoint point, TrackPoint cross) {
        return cross == null || isNearby(point, cross);
    }

    // the distance row follows every fix while a target is set
    private void updateStatusRows() {
        // Runs only while a target is set.
        if (trackPointLayer != null && trackPointLayer.getTrackPoint() != null) {
            updateDistance(tracker == null ? null : tracker.getLastPoint(), null);
            showDistanceIfNeeded();
        }
    }

    // the tracker's state (go to the start, out of the route) shows in the info panel for a while
    private void showTrackingStatus(String status, TrackingDirections.TrackingTypeEnum type) {
        // A status equal to the text already shown is not re-shown, so the 5 s hide timer is not
        // restarted by repeats.
        if (status != null && !status.equals(messageText.getText().toString())) {
            infoLayout.setVisibility(View.VISIBLE);
            messageText.setText(status);
            scheduleHide();
        }
        updateTrackingType(Calendar.getInstance().getTimeInMillis(), type);
    }

    private void playAlert(boolean alert, long distance) {
        if (alert) {
            notifyTrackingEvent(distance, true, true, false);
        }
    }

    // a reached step gets the long vibration
    private void playStepAlert(boolean alert, long distance, boolean vibrate) {
        // The distance argument is ignored; minStepDistance is passed so notifyTrackingEvent
        // selects the long pattern.
        if (alert) {
            notifyTrackingEvent(Tracker.minStepDistance, true, vibrate, false);
        }
    }

    // m/s in the unit that TrackingData.getSpeedUnit() names
    private static double toDisplaySpeed(double metersPerSecond) {
        double perHour = metersPerSecond * 3.6;
        if (TrackingData.getUnitType() != TrackingData.UnitType.Metric) {
            perHour /= 1.609344;
        }
        if (TrackingData.getSpeedUnit().startsWith("min")) {
            return perHour > 0 ? 60.0 / perHour : 0;
        }
        return perHour;
    }

    // the screen stays on while recording or simulating with the always-on setting, never while leaving
    private void updateWakeState(boolean exit) {
        // Recording or simulating with the always-on preference keeps the screen on; exit, or
        // neither state, releases it.
        boolean active = isSimulating || (tracker != null && tracker.isTracking());
        if (!exit && active && Preferences.getInstance().isScreenAlwaysOn()) {
            enableScreenOn();
        } else {
            clearScreenOn();
        }
    }

    private void stopLocationUpdates() {
        // During a recording the tracker keeps its updates, so a release while recording does not
        // end it.
        if (tracker != null && !tracker.isTracking()) {
            tracker.stopUpdates();
        }
    }

    @Override
    public void onAccuracyModeChanged(boolean accurate) {
        showPdopDialog(!accurate);
    }

    @Override
    public void onServiceStateChanged() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (floatingMenu != null && popupMenu != null) {
                    refreshMenu();
                }
            }
        });
    }

    // ---------------------------------------------------------------- map and view helpers

    // a new animation replaces the running one instead of waiting for its throttle window
    private void stopMapAnimation() {
        // Clearing the timestamp makes the next shouldThrottle call accept.
        lastThrottleTime = 0;
    }

    // after a base map switch the coordinates shown follow the (clamped) map centre
    private void onMapLoaded() {
        createTrackMarker(null, false);
    }

    // the legend entry of the drawer depends on the map
    private void updateMapMenu() {
        if (drawerList != null) {
            buildDrawerMenu();
        }
        super.invalidateOptionsMenu();
    }

    /**
     * Both the target button and the map follow a change of target or compass.
     */
    private void refreshTargetState() {
        updateTargetButton();
        refreshMap(false);
    }

    private void refreshMapItems() {
        refreshMap(false);
    }

    // deselects the shown adventure (a tap on the empty map, back, free tracking)
    private void resetSelection() {
        // Only a shown adventure is closed; closeAdventure still refuses while it is started or
        // simulated.
        if (adventureId != 0L) {
            closeAdventure();
        }
    }

    /**
     * The target layer and the distance label go together, so no stale distance remains.
     */
    private void clearTargetMode() {
        if (trackPointLayer != null) {
            trackPointLayer.clearTrack();
        }
        if (distanceText != null) {
            distanceText.setVisibility(View.GONE);
        }
    }

    // a set target keeps the cross and the GPS hint out of the way
    private void hideCompass() {
        if (compassIcon != null) {
            compassIcon.setVisibility(View.GONE);
        }
        if (gpsHintText != null) {
            gpsHintText.setVisibility(View.GONE);
        }
    }

    private void hidePopups() {
        closeMenus();
        MapBubble.hideAll();
    }

    // the photo preview takes the place of the POI buttons
    private void hideBottomViews() {
        poiHandler.removeCallbacks(hidePoiRunnable);
        poiImageView.setVisibility(View.GONE);
        poiBitmapView.setVisibility(View.GONE);
        currentPoi = null;
    }

    // the POI preview takes the place of the photo button
    private void hidePoiMarkers() {
        hintHandler.removeCallbacks(hideImageRunnable);
        adventureButton.setVisibility(View.GONE);
        currentImage = null;
    }

    /**
     * Cancels the pending hide, so an old timer cannot hide the next message early.
     */
    private void resetInfoPanel() {
        hideHandler.removeCallbacks(hideRunnable);
        infoLayout.setVisibility(View.INVISIBLE);
        messageText.setText("");
    }

    private void showBottomBar() {
        bottomBar.setVisibility(View.VISIBLE);
    }

    // called from a Timer thread
    private void hideBottomBar() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The bar stays visible during a recording; bottomBar is checked because the timer
                // may fire late.
                if (bottomBar != null && (tracker == null || !tracker.isTracking())) {
                    bottomBar.setVisibility(View.GONE);
                }
            }
        });
    }

    private void refreshActionBar() {
        super.invalidateOptionsMenu();
    }

    // every menu follows the tracking, lock and status state
    private void refreshMenu() {
        // The floating, popup and options menus are all refreshed, so callers need only this one
        // call after a state change.
        if (tracker != null) {
            updateTrackingMenu(tracker.isTracking(), tracker.isPaused());
        }
        updatePopupMenuState();
        floatingMenu.refresh();
        super.invalidateOptionsMenu();
    }

    // while a simulation runs, the recording items of the floating menu are disabled
    private void setControlsEnabled(boolean enabled) {
        // Both start items are switched together; stopEmulation enables them again.
        floatingMenu.setItemEnabled(R.id.action_tracking_start, enabled);
        floatingMenu.setItemEnabled(R.id.action_tracking_start_adventure, enabled);
        refreshMenu();
    }

    private void resumeUpdates() {
        updatePopupMenuState();
    }

    private void scheduleClearCaches() {
        AppBase.getInstance().scheduleClearCaches();
    }

    // the gesture layers hold this activity as their handler
    private void removeMapCallbacks() {
        // Clearing the handlers before releasing the map keeps the layers from calling back into a
        // finished activity.
        if (gestureLayer != null) {
            gestureLayer.setListener(null);
        }
        if (vectorLayer != null) {
            vectorLayer.setHandler(null);
        }
    }

    /**
     * Removes each delayed task of the constructor's handlers, so none runs after releaseMap.
     */
    private void stopTimers() {
        hideHandler.removeCallbacks(hideRunnable);
        handler.removeCallbacks(hideRunnable2);
        gpsHintHandler.removeCallbacks(gpsHintRunnable);
        hintHandler.removeCallbacks(hideImageRunnable);
        poiHandler.removeCallbacks(hidePoiRunnable);
        refreshHandler.removeCallbacks(refreshRunnable);
        distanceHandler.removeCallbacks(distanceRunnable);
    }

    /**
     * When the drawer closes, the popup items are brought up to date.
     */
    private void onDrawerItemSelected(int position, boolean open) {
        if (!open) {
            updatePopupMenuState();
        }
    }

    /**
     * The app-info screen comes from the app's services.
     */
    private boolean showAppInfo() {
        startActivity(AppBase.getInstance().getServices().createIntent(this));
        return true;
    }

    private boolean showLegend() {
        HelpLauncher.open(this);
        return true;
    }
}
