package sollerix.lib.activities;

import sollerix.lib.AppBase;
import sollerix.lib.MapSelection;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.SplashScreen;
import sollerix.lib.controls.VerticalLine;
import sollerix.lib.controls.contextmenu.ContextMenu;
import sollerix.lib.download.DownloadDialog;
import sollerix.lib.download.DownloadType;
import sollerix.lib.download.GeoBounds;
import sollerix.lib.files.Storage;
import sollerix.lib.gps.GpsListener;
import sollerix.lib.hooks.ActivityHooks;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventureItem;
import sollerix.lib.maps.data.adventures.AdventureList;
import sollerix.lib.maps.data.adventures.AdventureMarker;
import sollerix.lib.maps.data.adventures.AdventurePoint;
import sollerix.lib.maps.data.adventures.AdventureSource;
import sollerix.lib.maps.data.adventures.AdventureStep;
import sollerix.lib.maps.data.adventures.tasks.AdventureTasks;
import sollerix.lib.maps.layers.AdventureCompassLayer;
import sollerix.lib.maps.layers.AdventureItemLayer;
import sollerix.lib.maps.layers.AdventureLayer;
import sollerix.lib.maps.layers.AdventureMarkerLayer;
import sollerix.lib.maps.layers.AdventureOutlineLayer;
import sollerix.lib.maps.layers.AdventurePointLayer;
import sollerix.lib.maps.layers.Compass;
import sollerix.lib.maps.layers.CompassOverlay;
import sollerix.lib.maps.layers.EmulationLayer;
import sollerix.lib.maps.layers.GridLayer;
import sollerix.lib.maps.layers.ItemMarkerLayer;
import sollerix.lib.maps.layers.OverlayMarkerLayer;
import sollerix.lib.maps.layers.PoiMarkerLayer;
import sollerix.lib.maps.layers.PointerLayer;
import sollerix.lib.maps.layers.SignMarkerLayer;
import sollerix.lib.maps.layers.SiteLayer;
import sollerix.lib.maps.layers.SvgBitmap;
import sollerix.lib.maps.layers.TargetMarkerLayer;
import sollerix.lib.maps.layers.TrackLayer2;
import sollerix.lib.maps.layers.TrackMarkerItem;
import sollerix.lib.maps.layers.TrackOverlayLayer;
import sollerix.lib.maps.providers.GestureHandler;
import sollerix.lib.permissions.Permissions;
import sollerix.lib.settings.ActivityPreference;
import sollerix.lib.settings.Preferences;
import sollerix.lib.signs.PointTypeDialog;
import sollerix.lib.signs.Projects;
import sollerix.lib.signs.Sign;
import sollerix.lib.signs.SignEvents;
import sollerix.lib.signs.SignSelection;
import sollerix.lib.signs.work.ActivityWorkItem;
import sollerix.lib.signs.work.WorkMarker;
import sollerix.lib.sites.Site;
import sollerix.lib.tracking.TrackMarkerSymbol;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.Tracker;
import sollerix.lib.utils.TimeReceiver;
import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import org.oscim.android.MapView;
import org.oscim.android.canvas.AndroidGraphics;
import org.oscim.layers.marker.MarkerSymbol;

public class ActivityMap extends FragmentActivity implements TrackingCallbacks.DirectionsListener,
        ActivityHooks.ActivityHookListener, DownloadDialog.DownloadListener, GpsListener,
        AdventureSource.AdventureEvents, AdventureTasks.AdventureTaskListener, GestureHandler,
        SignEvents.SignListener, SignSelection.SignSelectionListener, Tracker.TrackerListener,
        TimeReceiver.TimeTickListener, org.oscim.map.b.a, org.oscim.map.b.b_2 {
    private VerticalLine altitudeLine;
    private RelativeLayout cardPanel;
    private TextView accuracyText;
    private MarkerSymbol startMarker;
    private MarkerSymbol endMarker;
    private AdventureLayer adventureLayer;
    private TrackLayer2 trackLayer;
    private TrackOverlayLayer trackLayer2;
    private GridLayer gridLayer;
    private AdventureOutlineLayer adventureLayer2;
    private TextView distanceText;
    private TextView durationText;
    private TextView altitudeText;
    private Compass compass;
    private CompassOverlay compassOverlay;
    private PointerLayer directionsLayer;
    private ItemMarkerLayer<org.oscim.layers.marker.c> pointLayer;
    private AdventurePointLayer<org.oscim.layers.marker.c> markerLayer;
    private TargetMarkerLayer<org.oscim.layers.marker.c> markerLayer2;
    private PoiMarkerLayer<org.oscim.layers.marker.c> poiLayer;
    private OverlayMarkerLayer<org.oscim.layers.marker.c> overlayLayer;
    private SignMarkerLayer<org.oscim.layers.marker.c> signLayer;
    private AdventureItemLayer<org.oscim.layers.marker.c> adventureItemLayer;
    private AdventureCompassLayer adventureCompassLayer;
    private Adventure currentAdventure;
    private MapSelection mapSelection;
    private boolean exiting;
    private PowerManager.WakeLock wakeLock;
    private org.oscim.map.b map;
    private MapView mapView;
    private LayerItemListener layerListener;
    private SignTapListener signListener;
    private AdventureOverlayListener overlayListener;
    private AdventureRouteListener routeMarkerListener;
    private AdventureOverlayListener2 poiListener;
    private PathTapListener pathListener;
    private ActivityMap.AdventureItemListener itemListener;
    private SiteMarkerListener siteListener;

    private static class AdventureSearchResult {
        AdventureList adventures;
        ArrayList<AdventureItem> items;

        AdventureSearchResult(AdventureList adventures, ArrayList<AdventureItem> items) {
            this.adventures = adventures;
            this.items = items;
        }
    }

    private class TrackPointHolder {
        private TrackPoint point;
        private boolean flagged;

        public TrackPointHolder(TrackPoint point, boolean flagged) {
            this.point = point;
            this.flagged = flagged;
        }

        public TrackPoint getPoint() {
            return point;
        }

        public boolean isFlagged() {
            return flagged;
        }
    }

    private static class DirectionResources {
        public int iconId = R.drawable.ic_navigation_arrow_0;
        public int labelId = R.string.label_direction_string_315;
    }

    private class AdventureMarkerListener implements AdventureMarkerLayer.OnItemGestureListener<AdventureMarker> {
        @Override
        public boolean onItemSingleTapUp(int index, AdventureMarker marker) {
            boolean handled;
            // markers only react while tracking or emulating
            if (!ActivityMap.this.tracker.isTracking() && !ActivityMap.this.isSimulating) {
                handled = false;
            } else {
                ActivityMap.this.showMarkerInfo(marker.getTitle(), marker.getText());
                handled = true;
            }
            return handled;
        }

        @Override
        public boolean onItemSingleTapUp(int index, AdventurePoint point) {
            return false;
        }

        @Override
        public boolean onItemLongPress(int index, AdventureMarker marker) {
            return false;
        }

        @Override
        public boolean onItemLongPress(int index, AdventurePoint point) {
            return false;
        }
    }

    private class SiteMarkerListener implements SiteLayer.OnItemGestureListener<Site> {
        @Override
        public boolean onItemSingleTapUp(int index, Site site) {
            return false;
        }

        @Override
        public boolean onItemLongPress(int index, Site site) {
            return false;
        }
    }

    // The raw interface callbacks forward to the typed handlers.
    private class AdventureItemListener implements AdventureItemLayer.OnItemGestureListener {
        public boolean onItemSelected(int index, AdventureItem item) {
            ActivityMap.this.showMessage(item.getText());
            return true;
        }

        @Override
        public boolean onItemSingleTapUp(int index, Object item) {
            return onItemIgnored(index, (AdventureItem) item);
        }

        public boolean onItemIgnored(int index, AdventureItem item) {
            return false;
        }

        @Override
        public boolean onItemLongPress(int index, Object item) {
            return onItemSelected(index, (AdventureItem) item);
        }
    }

    // The raw interface callbacks forward to the typed handlers.
    private class PathTapListener implements ItemMarkerLayer.OnItemGestureListener {
        public boolean onItemSelected(int index, TrackMarkerItem item) {
            ActivityMap.this.showTrackPoint(item.getPoint());
            return true;
        }

        @Override
        public boolean onItemSingleTapUp(int index, Object item) {
            return onItemIgnored(index, (TrackMarkerItem) item);
        }

        public boolean onItemIgnored(int index, TrackMarkerItem item) {
            return false;
        }

        @Override
        public boolean onItemLongPress(int index, Object item) {
            return onItemSelected(index, (TrackMarkerItem) item);
        }
    }

    private class AdventureOverlayListener implements AdventurePointLayer.OnItemGestureListener<AdventurePoint> {
        @Override
        public boolean onItemSingleTapUp(int index, AdventurePoint point) {
            return false;
        }

        @Override
        public boolean onItemLongPress(int index, AdventurePoint point) {
            return false;
        }
    }

    private class SignTapListener implements SignMarkerLayer.OnItemGestureListener<WorkMarker> {
        @Override
        public boolean onItemSingleTapUp(int index, WorkMarker marker) {
            ActivityMap.this.showWorkItem(marker.getWorkItem());
            return true;
        }

        @Override
        public boolean onItemLongPress(int index, WorkMarker marker) {
            return false;
        }
    }

    private void initLayers() {
        AppBase app = AppBase.getInstance();
        if (!app.hasAllFlags()) return;

        // set up the map view
        mapView = (MapView) super.findViewById(R.id.mapView);
        initMap(mapView);
        loadMap(Preferences.getCurrentMap());

        MarkerSymbol symbol = SvgBitmap.createSymbol((Adventure) null, SvgBitmap.ViewType.Map);
        startMarker = createMarkerSymbol("adventures/flag_start", MarkerSymbol.HotspotPlace.LOWER_LEFT_CORNER);
        endMarker = createMarkerSymbol("adventures/flag_stop", MarkerSymbol.HotspotPlace.LOWER_LEFT_CORNER);

        adventureCompassLayer = new AdventureCompassLayer(map);
        map.j().add(adventureCompassLayer);

        trackLayer2 = new TrackOverlayLayer(map);
        map.j().add(trackLayer2);

        gridLayer = new GridLayer(map);
        map.j().add(gridLayer);

        adventureLayer2 = new AdventureOutlineLayer(map);
        map.j().add(adventureLayer2);

        adventureItemLayer = new AdventureItemLayer<>(map, symbol, itemListener);
        ArrayList<org.oscim.layers.marker.c> itemList = new ArrayList<>();
        adventureItemLayer.setItems(itemList);
        map.j().add(adventureItemLayer);

        SiteLayer siteLayer = new SiteLayer<>(mapView, siteListener);
        map.j().add(siteLayer);

        adventureLayer = new AdventureLayer(map);
        map.j().add(adventureLayer);

        trackLayer = new TrackLayer2(map);
        map.j().add(trackLayer);

        pointLayer = new ItemMarkerLayer<>(map, new TrackMarkerSymbol(this, false), pathListener);
        ArrayList<org.oscim.layers.marker.c> pathMarkers = new ArrayList<>();
        pointLayer.setItems(pathMarkers);
        map.j().add(pointLayer);

        markerLayer = new AdventurePointLayer<>(mapView, overlayListener);
        map.j().add(markerLayer);

        markerLayer2 = new TargetMarkerLayer<>(mapView, routeMarkerListener);
        map.j().add(markerLayer2);

        poiLayer = new PoiMarkerLayer<>(mapView, poiListener);
        map.j().add(poiLayer);

        if (AppBase.getConfig().isSignsEnabled()) {
            if (Shared.settings.getSignType() == Sign.Type.Simple) {
                signLayer = new SignMarkerLayer<>(mapView, signListener);
                map.j().add(signLayer);
            }
            overlayLayer = new OverlayMarkerLayer<>(mapView, layerListener);
            map.j().add(overlayLayer);
        }

        mapSelection.attach(mapView);

        directionsLayer = new PointerLayer(this,
                AndroidGraphics.drawableToBitmap(getResources(), R.drawable.ic_pointer_goto));
        directionsLayer.setVisible(false);
        map.j().add(directionsLayer);

        compass = new Compass(this, map);
        compass.setMode(Preferences.getInstance().getCompassMode());
        View compassView = compass.getView();
        compassView.setTag(ViewTag.Compass);
        compassView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityMap.this.onCompassClick();
            }
        });
        compassOverlay = new CompassOverlay(map, compass);
        map.j().add(compassOverlay);
        map.j().add(compass);

        // listen for map events and input
        map.k.a(this);
        map.l_2.a(this);

        setupSideMenu();

        pointLayer.update();

        refreshWorkItemLayer();

        showAdventure(false);
        createTrackMarker((TrackPoint) null, false);
        refreshLayers();
    }

    private boolean hasSimCard() {
        if ((Build.VERSION.SDK_INT > 22)) {
            Permissions permissions = new Permissions(this);
            if (!permissions.isGranted("android.permission.READ_PHONE_STATE")) return false;
        }
        TelephonyManager telemamanger = (TelephonyManager) super.getSystemService(Context.TELEPHONY_SERVICE);
        final String simNumber = telemamanger.getSimSerialNumber();
        return simNumber != null && simNumber.length() != 0;
    }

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

    private void refreshMapOverlays() {
        if (map != null) {
            updateMapView(false);
            updateTargetButton();
        }
    }

    private void refreshAll() {
        refreshTrackOverlay();
        refreshAdventurePoints();
        refreshGrid();
        refreshLayers();
        refreshPoiLayer();
        refreshMapOverlays();
    }

    private void refreshTrackOverlay() {
        if (trackLayer2 != null) {
            trackLayer2.update();
        }
    }

    private void refreshAdventurePoints() {
        if (markerLayer != null) {
            markerLayer.update();
        }
    }

    private void refreshGrid() {
        if (gridLayer != null) {
            gridLayer.update();
        }
    }

    private void refreshLayers() {
        if (adventureItemLayer != null) {
            adventureItemLayer.clear();
        }
        if (adventureCompassLayer != null) {
            adventureCompassLayer.setVisible(false);
            adventureCompassLayer.clear();
        }
        new LayerLoader(this).start();
    }

    private void saveMapPosition() {
        if (map != null) {
            org.oscim.core.e position = new org.oscim.core.e();
            map.i().d(position);
            Preferences.setMapPosition(position);
        }
    }

    private void resumeTracking() {
        if (tracker != null) {
            try {
                tracker.start();
                if (tracker.isTracking()) {
                    updatePosition(tracker.getLastPoint(), tracker.getLastBearing(), true);
                }
            } catch (Exception e) {
                AppBase.getInstance().getErrorLog().log(e, getClass());
            }
        }
    }

    private void releaseMap() {
        stopLocationUpdates();
        if (tracker != null) {
            tracker.release();
            tracker = null;
        }
        if (trackLayer2 != null) {
            trackLayer2.release();
            trackLayer2 = null;
        }
        if (pointLayer != null) {
            pointLayer.release();
            pointLayer = null;
        }
        if (markerLayer != null) {
            markerLayer.release();
            markerLayer = null;
        }
        if (poiLayer != null) {
            poiLayer.release();
            poiLayer = null;
        }
        if (map != null) {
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
        if (selectedItem != null) {
            selectedItem = null;
        }
        enableWakeLock(false);
        stopTimers();
        ActivityHooks.unregister(this);
        instance = null;
    }

    private void cancelAdventureSelection() {
        if (!adventureStarted && !isSimulating && trackMode != TrackMode.Track) {
            adventureButton.setChecked(false);
            setTrackMode(TrackMode.None);
            selectAdventure((Adventure) null);
            closeAdventure();
        }
    }

    private void toggleCardPanel() {
        setCardPanelCollapsed(cardPanel.getVisibility() == 0);
    }

    private void closeAdventure() {
        if (!adventureStarted && !isSimulating) {
            adventureButton.setChecked(false);
            if (adventureLayer != null) {
                adventureLayer.clear();
                adventureLayer.setActive(false);
            }
            if (routeLayer != null) {
                routeLayer.setVisible(false);
                map.j().remove(routeLayer);
            }
            adventureItemLayer.setVisible(true);
            map.a(true);
            routeLayer = null;
            adventureId = 0L;
            setAdventureControls(false, false);
            adventureCompassLayer.setVisible(true);
            updateMenuState(true);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ActivityMap.this.refreshAdventures();
                }
            }, 1000L);
        }
    }

    private void toggleDrawer() {
        if (drawerLayout.j(contentFrame)) {
            drawerLayout.i(contentFrame);
        } else {
            drawerLayout.h(contentFrame);
        }
    }

    private void exitApp() {
        exiting = true;
        updateWakeState(true);
        saveMapPosition();
        super.onBackPressed();
        Preferences preferences = Preferences.getInstance();
        preferences.setListPosition(ActivityAdventures.class.getSimpleName(), 0);
        preferences.setListPosition(ActivityPois.class.getSimpleName(), 0);
        if (tracker != null) {
            tracker.saveSession();
        }
        super.finish();
        if (AppBase.isPlugin() || !AppBase.isMainApp()) {
            super.overridePendingTransition(R.anim.back_left, R.anim.back_right);
        }
        if (!AppBase.isPlugin()) {
            running = false;
            AppBase.getInstance().shutdown();
        }
    }

    private void toggleEmulation() {
        if (tracker.isTracking()) {
            stopTracking();
            stopEmulationOnUi();
        } else if (adventureSource != null && adventureSource.isRunning()) {
            stopEmulationOnUi();
        } else {
            startEmulation();
        }
        updateMenu();
    }

    private void startEmulation() {
        resetInfoPanel();
        if (adventureId != 0L) {
            selectionPanel.setVisibility(4);
            isSimulating = true;
            Adventure adventure = new Adventure(adventureId);
            currentAdventure = adventure;
            Shared.lockOrientation(this);
            zoomLevel = 16;
            int activityId = adventure.getActivityType().getId();
            if (activityId > 30 && activityId < 70) {
                zoomLevel = 17;
            }
            autoZoom = true;
            setControlsEnabled(false);
            updateMenuState(true);
            emulationLayer = new EmulationLayer<>(map, adventure,
                    SvgBitmap.createSymbol(adventure, SvgBitmap.ViewType.Emulation));
            map.j().add(emulationLayer);
            refreshMapOverlays();
            emulationPanel.setVisibility(0);
            showStep(adventure.getStep(0));
            adventureSource = new AdventureSource(this, adventure);
            adventureSource.start();
            runButton.setImageResource(R.drawable.ic_stop);
            runButton.setChecked(true);
            showEmulationInfo();
            refreshActionBar();
        }
    }

    private void stopEmulation() {
        if (currentAdventure != null) {
            resetInfoPanel();
            Shared.unlockOrientation(this);
            updateWakeState(false);
            setControlsEnabled(true);
            isSimulating = false;
            if (stepTitleText != null) {
                stepTitleText.setText("");
            }
            if (stepDistanceText != null) {
                stepDistanceText.setText("");
            }
            if (stepDirectionText != null) {
                stepDirectionText.setText("");
            }
            emulationPanel.setVisibility(4);
            if (emulationProgress != null) {
                emulationProgress.setValues(0.0, 1.0);
            }
            emulationInfo.setVisibility(4);
            runButton.setImageResource(R.drawable.ic_run);
            runButton.setChecked(false);
            if (emulationLayer != null && map != null) {
                map.j().remove(emulationLayer);
                refreshMapOverlays();
            }
            if (adventureSource != null) {
                adventureSource.stop();
                adventureSource = null;
                stepHintText.setText("");
                adventureTitleText.setText(currentAdventure.getName());
                adventureIcon.setImageResource(super.getResources()
                        .getIdentifier("activity_" + currentAdventure.getActivityType().getId() + "_"
                                + currentAdventure.getLevel() + "_adv_loc", "drawable",
                        super.getPackageName()));
                currentAdventure = null;
                refreshActionBar();
            }
        }
    }

    private void stopEmulationOnUi() {
        super.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ActivityMap.this.stopEmulation();
            }
        });
    }

    public static void refreshActivity() {
        if (instance != null) {
            instance.refreshAll();
        }
    }

    private void showStatusBar(int height) {
        View view = super.findViewById(R.id.viewStatusBar);
        view.setLayoutParams(new RelativeLayout.LayoutParams(-1, height));
        view.setVisibility(0);
    }

    private void openWorkItem(int type, TrackPoint point) {
        Intent intent = new Intent(this, ActivityWorkItem.class);
        intent.putExtra("type", type);
        putPointExtras(intent, point);
        super.startActivityForResult(intent, 1006);
    }

    private void selectAdventure(Adventure adventure) {
        setAdventure(adventure, true);
    }

    private void handleStepChangedOnUi(AdventureSource.State state, AdventureStep step) {
        super.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ActivityMap.this.handleStepChanged(state, step);
            }
        });
    }

    private void setupDrawer(ActionBar bar) {
        drawerList = (ListView) findViewById(R.id.list_slidermenu);
        contentFrame = (FrameLayout) findViewById(R.id.main_frame);
        buildDrawerItems();
        drawerList.setOnItemClickListener(new DrawerItemClickListener());
    }

    private void applyBoundary(Bundle bundle) {
        GeoBounds bounds = GeoBounds.parse(bundle.getString("BOUNDARY_COMMAND", ""));
        if (bounds != null && bounds.isValid()) {
            map.k().a(bounds);
        }
    }

    private boolean setCoordinatesType(Shared.CoordinatesType coordinatesType) {
        this.coordinatesType = coordinatesType;
        updateCoordinateLabels(coordinatesType);
        updatePosition(tracker.getLastPoint(), tracker.getLastBearing(), false);
        Preferences.getInstance().setCoordinatesType(Integer.toString(coordinatesType.getValue()));
        return true;
    }

    // Looks for adventures within 250 m of the point; offers them when any are found.
    private boolean findNearAdventures(boolean show, TrackPoint point) {
        boolean found;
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
                GeoBounds bounds = Preferences.getInstance().getBounds();
                if (bounds == null) {
                    found = false;
                } else if (!bounds.extend(250).contains(point.getGeoPoint())) {
                    found = false;
                } else {
                    AdventureList adventures = new AdventureList(false);
                    ArrayList nearAdventures = new ArrayList<>();
                    for (Adventure adventure : adventures) {
                        GeoBounds adventureBounds = adventure.getBounds();
                        if (adventureBounds != null && adventureBounds.extend(250).contains(point.getGeoPoint())) {
                            adventure.load(false);
                            if (adventure.findNear(point, 250.0, Adventure.NearType.Search) > -1) {
                                nearAdventures.add(adventure);
                            }
                        }
                    }
                    if (nearAdventures.size() == 0) {
                        found = false;
                    } else {
                        super.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    ActivityMap.this.showNearAdventures(nearAdventures, show);
                                } catch (Exception e) {}
                            }
                        });
                        pendingSearch = null;
                        found = true;
                    }
                }
            }
        }
        return found;
    }

    private void hideNavigationPanels() {
        navigationPanel.setVisibility(8);
        navigationInfo.setVisibility(8);
    }

    private void checkVersion() {
        if (AppBase.isMainApp()) {
            if (AppBase.getInstance().isDataUpdateEnabled()) {
                if (Shared.settings.getAppType() == Shared.AppType.Sites) {
                    if (AppBase.getConfig().getVersion() > Preferences.getLastVersion()) {
                        updateHandler.postDelayed(updateRunnable, 500L);
                    }
                } else if (Preferences.getInstance().getMaps().length > 0
                        && AppBase.getConfig().getVersion() == Preferences.getLastVersion()) {
                    showAdventure(false);
                } else {
                    Preferences.getInstance().clearMaps();
                    updateHandler.postDelayed(updateRunnable, 500L);
                }
            }
            Preferences.setLastVersion(AppBase.getConfig().getVersion());
        }
    }

    private void downloadAdventures() {
        if (Preferences.getInstance().isAdventureDownloadPending()) {
            File file = Storage.getFile("adventures");
            if (file.exists()) {
                file.delete();
            } else if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            DownloadType type = new DownloadType(DownloadType.Type.Adventures,
                    super.getString(R.string.label_downloading_adventures), file.getAbsolutePath(), 0L,
                    Locale.getDefault().getLanguage());
            type.url = String.format("http://203.0.113.10/service/php/get_adventures_by_tag_android.php?tag=%s",
                    AppBase.getTag());
            Shared.lockOrientation(this);
            DownloadDialog dialog = new DownloadDialog();
            dialog.addDownload(type);
            dialog.show(super.getFragmentManager(), "DownloadAdventures");
        }
    }

    private void stopSplash() {
        try {
            super.stopService(new Intent(this, SplashScreen.class));
        } catch (Exception e) {}
        splashStopped = true;
    }

    private boolean onAddPoint() {
        if (!mapSelection.isActive()) {
            if (Shared.settings.isProjectRequired() && Projects.getCurrent() == null) {
                showMessage(super.getString(R.string.msg_select_project));
            } else {
                TrackPoint point = tracker.getLastPoint();
                if (point != null && AppBase.getConfig().isSignsEnabled()) {
                    PointTypeDialog dialog = new PointTypeDialog();
                    dialog.setListener(new PointTypeDialog.Listener() {
                        @Override
                        public void onSelected(int which) {
                            switch (which) {
                                case 0:
                                    ActivityMap.this.addTrackPoint();
                                    break;
                                case 1:
                                    ActivityMap.this.editSign((TrackPoint) point, (Sign) null);
                                    break;
                                case 2:
                                    ActivityMap.this.createWorkItem(false);
                                    break;
                                case 3:
                                    ActivityMap.this.createWorkItem(true);
                                    break;
                                default:
                                    break;
                            }
                        }
                    });
                    dialog.show(super.getSupportFragmentManager(), "SelectPoint");
                } else {
                    addTrackPoint();
                }
            }
        }
        return true;
    }

    private void hideTargetButton() {
        if (targetButton != null) {
            targetButton.setVisibility(8);
        }
    }

    private void updateTargetButton() {
        if (targetButton != null && markerLayer2.getTarget() == null) {
            targetButton.setVisibility(compass.getMode() == Compass.Mode.C3D ? 8 : 0);
        }
    }

    private void showTargetMenu() {
        ContextMenu menu = new ContextMenu();
        menu.setActivity(this);
        menu.addItem(1, 0, R.string.label_target_delete);
        menu.setListener(new ContextMenu.Listener() {
            @Override
            public void onItemSelected(int item, ContextMenu.CheckState state) {
                ActivityMap.this.deleteTarget();
            }
        });
        menu.show(super.getFragmentManager(), "TargetContextMenu");
    }

    private void deleteTarget() {
        markerLayer2.clearTarget();
        if (tracker != null) {
            updatePosition(tracker.getLastPoint(), tracker.getLastBearing(), false);
        }
        updateDirections();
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
                            ActivityMap.this.overlayLayer.update();
                        }
                    });
                }
            }, 250L);
        }
    }
}
