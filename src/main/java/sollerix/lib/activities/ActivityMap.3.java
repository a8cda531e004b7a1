package sollerix.lib.activities;

import sollerix.lib.AppBase;
import sollerix.lib.AppPlugin;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.controls.AdventureGraph;
import sollerix.lib.controls.ImageDirection;
import sollerix.lib.controls.StateButton;
import sollerix.lib.controls.VerticalLine;
import sollerix.lib.download.DownloadDialog;
import sollerix.lib.download.GeoBounds;
import sollerix.lib.drawer.DrawerToggle;
import sollerix.lib.drawer.DrawerToggleLegacy;
import sollerix.lib.drawer.DrawerToggleModern;
import sollerix.lib.exchange.ExchangeFormat;
import sollerix.lib.files.Storage;
import sollerix.lib.gps.CoordinateConverter;
import sollerix.lib.gps.CoordinateFormat;
import sollerix.lib.gps.GpsListener;
import sollerix.lib.gps.UtmFormat;
import sollerix.lib.hooks.ActivityHooks;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventureArea;
import sollerix.lib.maps.data.adventures.AdventureInfo;
import sollerix.lib.maps.data.adventures.AdventureItem;
import sollerix.lib.maps.data.adventures.AdventureList;
import sollerix.lib.maps.data.adventures.AdventureMarker;
import sollerix.lib.maps.data.adventures.AdventureSource;
import sollerix.lib.maps.data.adventures.AdventureStep;
import sollerix.lib.maps.data.adventures.AdventureSummary;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.maps.data.adventures.tasks.AdventureTasks;
import sollerix.lib.maps.layers.AdventureLayer;
import sollerix.lib.maps.layers.Compass;
import sollerix.lib.maps.layers.ItemMarkerLayer;
import sollerix.lib.maps.layers.MapOverlay;
import sollerix.lib.maps.layers.MarkerLayer;
import sollerix.lib.maps.layers.MarkerTapSource;
import sollerix.lib.maps.layers.PoiMarkers;
import sollerix.lib.maps.layers.SignItem;
import sollerix.lib.maps.layers.SignLayer;
import sollerix.lib.maps.layers.SvgBitmap;
import sollerix.lib.maps.layers.TrackLayer;
import sollerix.lib.maps.layers.TrackOverlayLayer;
import sollerix.lib.maps.providers.GestureHandler;
import sollerix.lib.routing.Route;
import sollerix.lib.settings.Preferences;
import sollerix.lib.signs.ActivitySign;
import sollerix.lib.signs.Sign;
import sollerix.lib.signs.SignEvents;
import sollerix.lib.signs.SignSelection;
import sollerix.lib.signs.work.ActivityWorkItem;
import sollerix.lib.signs.work.WorkItem;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.Tracker;
import sollerix.lib.tracking.TrackingData;
import sollerix.lib.tracking.TrailSigns;
import sollerix.lib.tracking.Waypoint;
import sollerix.lib.tracking.WaypointList;
import sollerix.lib.utils.ResourceUtils;
import sollerix.lib.utils.RingtoneUtils;
import sollerix.lib.utils.TimeReceiver;
import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;

import org.oscim.android.MapView;

public class ActivityMap extends FragmentActivity implements 
        AdventureSource.AdventureEvents, AdventureTasks.AdventureTaskListener,
        SignEvents.SignListener, SignSelection.SignSelectionListener,
        Tracker.TrackerListener,
        DownloadDialog.DownloadListener,
        org.oscim.map.b.b_2, 
        GpsListener, org.oscim.map.b.a, GestureHandler,
        ActivityHooks.ActivityHookListener, TrackingCallbacks.DirectionsListener, TimeReceiver.TimeTickListener {
              
    /**
     * Which tracking or simulation display is active. None means no adventure or track is shown.
     */
    private enum MapMode {
        None, Track, AdventureSimulation, AdventureTrack
    }

    private enum InfoPanel {
        Compass,
        Coordinates,
        Statistics
    }
    
    private AppPlugin plugin;
    
    private boolean isInBackground;
    private PowerManager.WakeLock wakeLock;    
    
    private NumberFormat numberFormat;
    
    private org.oscim.map.b map;    
    
    private boolean centeredOnFix;
    private MapMode mapMode = MapMode.None;
    private boolean adventureStarted;
    private boolean resumePending;
    
    private Tracker tracker;
    private boolean coordinatesSwitched;
    private Shared.CoordinatesType coordinatesType;
    private Shared.StatisticsType statisticsType = Shared.StatisticsType.TypeA;
    
    private DrawerLayout drawerLayout;
    private DrawerToggle drawerToggle;
        
    public TextView hintView;
    public TextView adventureDistanceText;
    
    public TextView messageView;
    public ImageView difficultyIcon;
    
    private TextView averageSpeedText, nameLabel, altitudeGainText, altitudeLossText;
    private TextView lengthLabel, durationLabel;
    private TextView altitudeText;
    private TextView coordinatesText, gpsHintText;
    private TextView accuracyText;
    private TextView distanceText, etaText;
    private TextView statusText;

    private StateButton trackButton;
    private StateButton nextButton;
    private StateButton poiImageView;
    private StateButton adventureButton;
    
    private LinearLayout infoLayout;
    private TextView titleText, messageText;
    private ImageView activityIcon;
    private VerticalLine activeLine;
    private ImageDirection directionArrow;
    private ImageView adventureImage;
    private Compass compass;  
    
    private AdventureLayer adventureLayer;   
    private TrackOverlayLayer trackOverlay;
    private MapOverlay mapOverlay;
    private ItemMarkerLayer<org.oscim.layers.marker.c> pointLayer;
    private MarkerTapSource<org.oscim.layers.marker.c> adventureItemLayer;
    private PoiMarkers adventureCompassLayer;
    
    private Adventure currentAdventure;
    private AdventureInfo currentImage;
    private long adventureId; 
    
    private AdventureGraph elevationGraph;
    private AdventureGraph speedGraph;
    
    private Poi currentPoi;    
    
    private final Handler hintHandler;
    private final Runnable hideImageRunnable;
    private final Handler poiHandler;
    private final Runnable hidePoiRunnable;
    
    /**
     * Pairs an adventure list with its summaries.
     */
    private static class AdventureEntry {
        AdventureList adventure;
        ArrayList<AdventureSummary> items;

        AdventureEntry(AdventureList adventure, ArrayList<AdventureSummary> items) {
            this.adventure = adventure;
            this.items = items;            
        }
    }

    /**
     * A track point with a flag carried along with it.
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

    
    private class ItemClickHandler implements AdapterView.OnItemClickListener { 
       @Override
       public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            onItemSelected(position, id);               
       }
    }
    
    /**
     * Default icon and label resources for a direction.
     */
    private static class DirectionIcon {
        public int iconRes = R.drawable.ic_navigation_arrow_0;
        public int labelRes = R.string.label_direction_string_315;
    }
    
    private class AdventureMarkerListener implements MarkerLayer.MarkerTapListener<AdventureMarker> {

        @Override
        public boolean onAdventureTap(int index, AdventureMarker item) {
            boolean handled = false;
            // Adventure taps are consumed only while tracking or simulating. Otherwise false is
            // returned so the tap is not handled here.
            if ((tracker.isTracking() || simulating)) {
                showAdventureStatus(item.getAdventureId(), item.getPointId());
                handled = true;
            }
            return handled;
        }

        @Override
        public boolean onAreaTap(int index, AdventureArea item) {
            return false;
        }

        @Override
        public boolean onAdventureLongTap(int index, AdventureMarker item) {
            return false;
        }

        @Override
        public boolean onAreaLongTap(int index, AdventureArea item) {
            return false;
        }        
    }
    
    private class AdventureItemListener implements MarkerTapSource.PoiTapListener {

        public boolean onAdventureItemClick(int index, AdventureSummary item) {
            selectAdventureById(item.getId());
            return true;
        }

        @Override
        public boolean onTap(int index, Object item) {
            // A short tap on an adventure item is never consumed. Only a long tap selects the
            // adventure by id.
            return ignoreAdventure(index, (AdventureSummary) item);
        }
        
        public boolean ignoreAdventure(int index, AdventureSummary item) {            
            return false;
        }

        @Override
        public boolean onLongTap(int index, Object item) {
            return onAdventureItemClick(index, (AdventureSummary) item);
        }
        
    }
    
    private class AdventureRouteListener implements TrackLayer.TrackListener<AdventureArea> {
        
        @Override
	public boolean onTap(int index, AdventureItem item) {
            // The target menu opens, but false is returned, so the tap is still reported as not
            // handled.
            showTargetMenu();
            return false;
        }

        @Override
        public boolean onLongTap(int index, AdventureItem item) {            
            return false;
        }
    }
    
    
    private class LayerItemListener implements SignLayer.SignListener<SignItem> {

	@Override
	public boolean onItemTap(int index, SignItem item) {
            // A sign tap opens the sign screen and is always consumed.
            openSignActivity(item.getSign());
            return true;
	}

        @Override
        public boolean onWaypointLongTap(int index, SignItem item) {
            return false;
        }
        
        
    }
    
 
    private void startTracking(Adventure adventure, int startIndex) { 
        if (canStartTracking()) {            
            Shared.lockOrientation(this);            
            if (trackOverlay != null) {
                trackOverlay.setEnabled(false);
            }
            setPoiLayerEnabled(false);            
            stopTimeReceiver(false);
            setPathWorksVisible(true);
            // The previous track is released before either tracking mode starts.
            sollerix.lib.tracking.Track.release();
            // With no adventure, the selection is cleared and the adventure item layer disabled
            // before free tracking starts.
            if (adventure == null) {
                resetSelection();
                adventureItemLayer.setEnabled(false);
                tracker.startFreeTracking();
            } else {
                // The adventure is marked inactive before onAdventureChanged and before the
                // tracker starts it at startIndex.
                adventure.setActive(false);
                onAdventureChanged(adventure);                            
                onTrackStarted(MapMode.AdventureTrack);
                speedGraph.setAdventure(adventure);
                trackButton.setImageResource(R.drawable.ic_stop);
                trackButton.setChecked(true);
                adventureStarted = true;
                tracker.startAdventure(adventure, startIndex);
            }          
            refreshCoordinates();  
            adventureCompassLayer.setEnabled(false);  
            // After 1500 ms the body runs through runOnUiThread, so the view changes happen on the
            // UI thread. stopTimeReceiver is called again there, after the immediate call above.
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
    
    private void openImageViewer(Adventure adventure, AdventureInfo info) {     
        closeMenus();        
        // The viewer opens only when both adventure and info are given, but menus close in every
        // case.
        if ((adventure != null) && (info != null)) {
            Intent intent = new Intent(this, ActivityImageViewer.class);
            intent.putExtra("image_filename", Adventure.getImageFile(info, false).getAbsolutePath());
            intent.putExtra("image_title", info.getTitle());
            intent.putExtra("image_description", info.getDescription());
            super.startActivity(intent);        
        }        
    }
    
    private void showPreview(Adventure adventure, AdventureInfo info, Poi poi) {      
        // When adventure is null, info is dropped. When poi is null, samePoi takes sameInfo, so
        // the same image key does not reload the button drawable.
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
        // When both info and poi are given, only info is shown.
        if ((info != null) || (poi != null)) {            
            if (info != null) {    
                hideBottomViews();
                if (!samePoi) {
                    BitmapDrawable drawable = adventure.getImageDrawable(info, false);
                    adventureButton.setImageDrawable(drawable);
                    adventureButton.setVisibility(View.VISIBLE);
                }
                // The pending hide is removed before a new one is posted. Repeated previews
                // restart the 2000 ms timer instead of stacking several hides.
                hintHandler.removeCallbacks(hideImageRunnable);
                hintHandler.postDelayed(hideImageRunnable, 2000);
                currentImage = info;                
            } else {
                hidePoiMarkers();
                if (!samePoi) {                
                    BitmapDrawable drawable = poi.getDrawable();
                    // A POI without its own bitmap falls back to its icon resource on nextButton.
                    // One with a bitmap uses poiImageView. Only one of the two stays visible.
                    if (drawable == null) {
                        Drawable iconDrawable = super.getResources().getDrawable(poi.getIconRes());
                        nextButton.setImageDrawable(iconDrawable);     
                        nextButton.setVisibility(View.VISIBLE);
                        poiImageView.setVisibility(View.GONE);
                    } else {
                        poiImageView.setImageDrawable(drawable);
                        poiImageView.setVisibility(View.VISIBLE);
                        nextButton.setVisibility(View.GONE);
                    }
                }            
                // Same restart rule for the POI preview and its own handler.
                poiHandler.removeCallbacks(hidePoiRunnable);
                poiHandler.postDelayed(hidePoiRunnable, 2000);
                currentPoi = poi;
            }
        }
    }
    
    private void showAdventure(Adventure adventure, boolean start) {
        if (adventure == null) {                                    
            onTrackStarted(MapMode.None);
        } else {
            onTrackStarted(MapMode.AdventureSimulation);
            titleText.setText(adventure.getName());
            elevationGraph.setAdventure(adventure);
            if (activeLine != null) {
                // The active line spans from 0 to the full adventure distance.
                activeLine.setPosition(0.0, adventure.getDistance());
            }            
            difficultyIcon.setImageResource(adventure.getDifficulty().getIconRes());
            
            adventureDistanceText.setText(TrackingData.formatDistance(adventure.getDistance()));
            hintView.setText(formatAscentTime(adventure.getAscent()));
            messageView.setText(adventure.getStars() + "/5"); 
            
            adventureImage.setImageBitmap(SvgBitmap.render(adventure, SvgBitmap.ViewType.Small));
            activityIcon.setImageDrawable(TrailSigns.loadIcon(adventure.getIconPath()));
            // Only a start request centers on the adventure bounds and shows the GPS hint.
            if (start) {
                centeredOnFix = true;                
                if (adventure.getBounds() != null) {
                    // This value becomes the first argument of animateToBounds, the slot other
                    // callers fill with 1000. It is divided by 35, then kept between 1000 and
                    // 3000, and NaN becomes 1000. For example, 70000 / 35 = 2000 is kept, and
                    // 10000 / 35 ≈ 285 is raised to 1000.
                    double zoomLevel = map.h().f().b(adventure.getBounds().d()) / 35;
                    if (Double.isNaN(zoomLevel) || (zoomLevel < 1000)) {
                        zoomLevel = 1000;
                    } else if (zoomLevel > 3000) {
                        zoomLevel = 3000;
                    }
                    animateToBounds((long) zoomLevel, expandBounds(adventure.getBounds()));   
                }
                if (gpsHintText != null) {
                    gpsHintText.setVisibility(View.VISIBLE);
                }
            }
        }
    }
    
    private void showStep(AdventureStep step) {
        if ((currentAdventure != null) && (step != null)) {
            String message = step.getText();
            if (message != null) {
                // A null or empty step text leaves the panel unchanged. Each '%' in the text
                // becomes a line break.
                if (message.length() > 0) {
                    infoLayout.setVisibility(View.VISIBLE);
                    messageText.setText(message.replaceAll("%", "\n"));
                    showStepPanel();
                }
            }
        }
    }
    
    private void setCompassModeDelayed(final Compass.Mode compassMode) {
        // Only a non-OFF mode is applied, 1000 ms later, and only when the activity is in the
        // foreground. OFF is never applied by this method.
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
    
    private void openSignActivity(Sign sign) {
        if (sign != null) {
            Intent intent = new Intent(this, ActivitySign.class);
            intent.putExtra("args_sign_id", sign.getId());
            intent.putExtra("args_sign_point_gps", tracker.getLastPoint());
            intent.putExtra("args_sign_point_cross", getCrossPoint());                       
            super.startActivity(intent);
        }
    }
    
    private void openWorkItem(WorkItem item) {
        Intent intent = new Intent(this, ActivityWorkItem.class);        
        intent.putExtra("id", item.getId());
        putLocationExtras(intent, tracker.getLastPoint()); 
        // The work item screen is started with request code 1006, so the matching result arrives
        // under that code.
        super.startActivityForResult(intent, 1006);
    }
    
    private void updateTrackDisplay(TrackPoint point, TrackingData data, boolean visible) {                       
        // Display updates are skipped entirely while the activity is in the background.
        if (!isInBackground) {
            try {
                TrackPoint cross = getCrossPoint();                                
                if (point != null) {      
                    // A missing point or one that fails isPointValid is replaced by the cross
                    // point. If that is also null, nothing below runs.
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
                        // Outside longitude 19..30 and latitude 34..43 the labels switch to UTM,
                        // and coordinatesSwitched is set. On every update outside the box,
                        // updateCoordinateLabels runs again.
                        if ((coordX < 19) || (coordX > 30) || (coordY < 34) || (coordY > 43)) {
                            type = Shared.CoordinatesType.UTM;
                            updateCoordinateLabels(type);
                            coordinatesSwitched = true;
                        } else {
                            // Back inside the box, the EGSA labels are restored once, and the flag
                            // is cleared so later fixes skip the relabel.
                            if (coordinatesSwitched) {
                                updateCoordinateLabels(type);
                                coordinatesSwitched = false;
                            }
                        }
                    }

                    if (type == Shared.CoordinatesType.UTM) {
                        if (coordinatesText != null) {
                            coordinatesText.setText(UtmFormat.formatUtm(coordY, coordX));
                        }
                    } else {
                        if (type == Shared.CoordinatesType.EGSA) {
                            CoordinateConverter converter = new CoordinateConverter();
                            CoordinateConverter.Cartesian result = converter.wgs84ToGrid(coordY, coordX);
                            if (result != null) {
                                // The grid result's x goes into coordY, and coordY fills
                                // distanceText. The grid y goes into coordX, and coordX fills
                                // accuracyText.
                                coordY = result.x;
                                coordX = result.y;
                            }
                        }
                        if (distanceText != null) {
                            distanceText.setText(CoordinateFormat.formatCoordinate(coordinatesType, coordY, true));                        
                        }
                        if (accuracyText != null) {
                            accuracyText.setText(CoordinateFormat.formatCoordinate(coordinatesType, coordX, false));
                        }
                    }              

                    if (altitudeText != null) {
                        int alt = (int) point.getAltitude();
                        // A zero altitude is blanked only when the point has no altitude. A
                        // measured 0 still shows "0" plus the unit.
                        if ((alt == 0) && (! point.hasAltitude())) {
                            altitudeText.setText("");
                        } else {
                            altitudeText.setText(alt + " " + TrackingData.getAltitudeUnit());
                        }
                    }

                    if (visible && (mapMode == MapMode.Track)) {        
                        // numberFormat is one shared instance, so each group of fields sets its
                        // own fraction digits first. Speeds get exactly two digits, so 3.456 shows
                        // as "3.46". The altitude and distance fields after them get none.
                        numberFormat.setMaximumFractionDigits(2);
                        numberFormat.setMinimumFractionDigits(2);

                        averageSpeedText.setText(
                                numberFormat.format(data.getAverageSpeed()) + TrackingData.getSpeedUnit());
                        nameLabel.setText(
                                numberFormat.format(data.getMaxSpeed()) + TrackingData.getSpeedUnit());

                        numberFormat.setMaximumFractionDigits(0);
                        numberFormat.setMinimumFractionDigits(0);

                        altitudeGainText.setText(
                                numberFormat.format(data.getAscent()) + TrackingData.getAltitudeUnit());
                        altitudeLossText.setText(numberFormat.format(data.getMaxAltitude()) + TrackingData.getAltitudeUnit());
                        lengthLabel.setText(numberFormat.format(data.getMinAltitude()) + TrackingData.getAltitudeUnit());
                        durationLabel.setText(numberFormat.format(data.getDistanceValue()) + TrackingData.getAltitudeUnit());
                    }
                }            
            } catch (Exception e) {
                AppBase.getInstance().getLogger().logException(e, ActivityMap.class);  
            }
        }
    }
    
    private void shareLocation(TrackPoint point, String subject) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/html");
        sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, super.getString(R.string.label_share_subject));
        sendIntent.putExtra(Intent.EXTRA_TEXT, subject);  
        
        // All saved waypoints plus the shared point are exported to one KML file in the storage
        // directory, named from "my_position". That file is attached as the stream.
        WaypointList waypoints = WaypointList.loadAll();
        waypoints.add(new Waypoint(point));
        String fileName = ExchangeFormat.exportFile(Shared.ExchangeFile.KML,      
			new File(Storage.getDirectory()), null, waypoints, "my_position");
        
        Uri uri = Uri.fromFile(new File(fileName));
        sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
        super.startActivity(Intent.createChooser(sendIntent, super.getString(R.string.label_share_choose)));
    }
    
    private void setupDrawer(ActionBar actionBar) {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerLayout.setScrimColor(ResourceUtils.getColor(this, R.color.nav_dim));
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        initSideMenu(actionBar);        
        // API 21 and above use the modern toggle, and earlier levels use the legacy one.
        if (Build.VERSION.SDK_INT > 20) {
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
        // The cast needs both DrawerToggle implementations to also implement
        // DrawerLayout.DrawerListener. Otherwise it throws ClassCastException.
        drawerLayout.setDrawerListener((DrawerLayout.DrawerListener) drawerToggle);
    }
    
    /**
     * The GPS extras are added only for a non-null source, and the cross extras only when a cross
     * point exists. The receiver must accept either set being absent.
     */
    private void putLocationExtras(Intent intent, TrackPoint source) {
        if (source != null) {
            intent.putExtra("lat", source.getLatitude());
            intent.putExtra("lng", source.getLongitude());
            intent.putExtra("alt", source.getAltitude());                        
        } 
        
        TrackPoint crossPoint = getCrossPoint();
        if (crossPoint != null) {
            intent.putExtra("lat_cross", crossPoint.getLatitude()); 
            intent.putExtra("lng_cross", crossPoint.getLongitude());
        }
    }
    
    private void readArguments(Bundle state) {
        if (state != null) {
            String filename;
            double lat, lon;
            // ADVENTURES_POI is read as a String here and as a long below. Bundle's typed getters
            // return the default when the stored type differs, so only the read that matches the
            // stored type gets a real value.
            long param = state.getLong("ADVENTURES_SOURCE", 0);                  
            if (param != 0) {
                startAdventure(param, state.getString("ADVENTURES_POI", ""));
            }
            param = state.getLong("ADVENTURES_POI", 0);
            if (param != 0) {
                loadPoi(param);
            }
            String poiName = state.getString("ADVENTURES_POI_STRING");
            if ((poiName != null) && (poiName.length() > 0)) {
                showPoi(new Poi(poiName));
            }
            // getLong without a default returns 0 when the key is absent, and 0 fails the > 0
            // check.
            param = state.getLong("TRACK_FOCUS");
            if (param > 0) {
                focusTrack(param);
            }
            param = state.getLong("POINT_FOCUS");
            if (param > 0) {
                focusPoint(param);
            }            
            param = state.getLong("ROUTE_COMMAND");
            if (param > 0) {
                Route route = Route.getCurrent();
                // The current route is reused only when its id matches. Otherwise a new Route is
                // built from the id.
                if ((route == null) || (route.getId() != param)) {
                    route = new Route(param);
                }
                animateToBounds(1000, route.getBounds().a(1.1));
            }
            filename = state.getString("FILE_OPEN");
            if ((filename != null) && (filename.length() > 0)) {
                importData(filename);
            }
            lat = state.getDouble("args_lat");
            lon = state.getDouble("args_lng");
            // Coordinates are used only when both are non-zero. A point exactly on the equator or
            // the prime meridian is ignored.
            if ((lat != 0) && (lon != 0)) {
                // A non-zero args_img shows a POI at the point instead of moving the map.
                // Otherwise a positive args_zoom picks the zoomed animation.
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
            handleBoundaryCommand(state);
        }
    }
    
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
    
    private void confirmTracking(final ArrayList<Adventure> list, boolean pending) {
        if (list != null) {
            // The list must not be empty: a single entry is read with get(0) for both the message
            // and the Yes action.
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
                    // With several adventures, Yes opens the selection dialog. With exactly one,
                    // it is chosen directly.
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
            // The confirm dialog is stored as progressDialog so dismissProgress closes it on Yes
            // or No. Cancel leaves it stored.
            progressDialog = dialog;
            new Handler().postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        notifyInstance(true);
                    }
                },
                500);    
            // Vibration and sound only happen for a pending confirmation, and each needs its own
            // preference.
            if (pending) {                    
                Preferences preferences = Preferences.getInstance();
                if (preferences.isGpsNavigationVibrate()) {
                    Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    // The pattern {0, 250} with repeat -1 vibrates once for 250 ms with no initial
                    // delay and no repeat.
                    vibrator.vibrate(new long[] {0, 250}, -1);                    
                }
                if (preferences.isGpsNavigationSound()) {
                    RingtoneUtils.playRingtone(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));                    
                }
            }
        }
    }
    
    private void initMap(MapView mapView) {
        map = mapView.a();        
        org.oscim.core.e center = Preferences.getMapCenter();
        // A saved center with either coordinate equal to 0 counts as unset. The saved adventure
        // boundary is then used after 1000 ms instead.
        if ((center.g() != 0) && (center.h() != 0)) {
            map.a(center);
            centeredOnFix = true;
        } else {
            final GeoBounds bounds = Preferences.getInstance().getAdventureBoundary();                
            if (bounds != null) {                                            
                // centeredOnFix is set both now and again when the delayed animation runs.
                centeredOnFix = true;        
                new Handler().postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    centeredOnFix = true;  
                                    map.k().a(1000, bounds);
                                }
                            });
                        }
                    }, 1000);                
            }
        }
    }
    
    private void removeLayer(org.oscim.layers.d layer) {
        if (layer != null) {
            try {
                // The layer is disabled before it leaves the map's layer list. Any exception
                // during either step is ignored.
                layer.a(false);
                map.j().remove(layer);
            } catch (Exception e) {
                // Ignore errors when removing layer.
            }
        }
    }

    /**
     * Layers refresh and the map moves to the bounds only after a successful download. A failed
     * one changes nothing.
     */
    private void applyDownload(boolean success, final GeoBounds bounds) {
        if (success) {
            if (trackOverlay != null) {
                trackOverlay.refresh();
            }
            if (pointLayer != null) {
                pointLayer.refresh();
            }
            if (bounds != null) {
                map.k().a(bounds);
            }
        }
    }

    private void updateTrackingMenu(boolean tracking, boolean paused) {
        // The tracking menu is changed only when the app is registered.
        if (AppBase.isRegistered()) {
            floatingMenu.setItemVisible(R.id.action_tracking_start, !tracking);
            // Starting a tracked adventure is offered only while not tracking and with a non-zero
            // adventureId.
            floatingMenu.setItemVisible(R.id.action_tracking_start_adventure, !tracking && (adventureId != 0));
            floatingMenu.setItemVisible(R.id.action_tracking_stop, tracking);
            // Pause and resume are exclusive while tracking, and both are hidden when not
            // tracking.
            floatingMenu.setItemVisible(R.id.action_tracking_pause, tracking && !paused);
            floatingMenu.setItemVisible(R.id.action_tracking_resume, tracking && paused);
            floatingMenu.refresh();
        }
    }
}
