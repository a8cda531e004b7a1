package sollerix.lib.activities;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.controls.ImageDirection;
import sollerix.lib.controls.StateButton;
import sollerix.lib.controls.VerticalLine;
import sollerix.lib.controls.popupmenu.PopupMenu;
import sollerix.lib.database.DatabaseManager;
import sollerix.lib.download.DownloadStatus;
import sollerix.lib.download.DownloadTask;
import sollerix.lib.download.GeoBounds;
import sollerix.lib.download.TileDownloadService;
import sollerix.lib.gps.GpsListener;
import sollerix.lib.gps.GpsStatus;
import sollerix.lib.hooks.ActivityHooks;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventureInfo;
import sollerix.lib.maps.data.adventures.AdventureItem2;
import sollerix.lib.maps.data.adventures.AdventureList;
import sollerix.lib.maps.data.adventures.AdventureMarker;
import sollerix.lib.maps.data.adventures.AdventurePoint2;
import sollerix.lib.maps.data.adventures.AdventureSource;
import sollerix.lib.maps.data.adventures.AdventureStep;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.maps.data.adventures.tasks.AdventureTasks;
import sollerix.lib.maps.layers.AdventureLayer;
import sollerix.lib.maps.layers.Compass;
import sollerix.lib.maps.layers.ItemMarkerLayer;
import sollerix.lib.maps.layers.LocationLayer;
import sollerix.lib.maps.layers.MarkerLayer;
import sollerix.lib.maps.layers.MarkerTapSource;
import sollerix.lib.maps.layers.SignItem;
import sollerix.lib.maps.layers.SignLayer;
import sollerix.lib.maps.layers.TrackLayer;
import sollerix.lib.maps.layers.TrackMarkerItem;
import sollerix.lib.maps.map.source.TileSource;
import sollerix.lib.maps.providers.GestureHandler;
import sollerix.lib.maps.providers.MapBubble;
import sollerix.lib.settings.Preferences;
import sollerix.lib.signs.SignManager;
import sollerix.lib.signs.SignSelector;
import sollerix.lib.signs.Work;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.TrackList;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.TrackType;
import sollerix.lib.tracking.Tracker;
import sollerix.lib.tracking.TrackingData;
import sollerix.lib.tracking.TrackingDirections;
import sollerix.lib.tracking.Waypoint;
import sollerix.lib.tracking.WaypointList;
import sollerix.lib.utils.ConfirmDialog;
import sollerix.lib.utils.DialogUtils;
import sollerix.lib.utils.RingtoneUtils;
import sollerix.lib.utils.TimeReceiver;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;

@SuppressWarnings("deprecation")
public class ActivityMap extends FragmentActivity implements DirectionsSource.Listener, ActivityHooks.ActivityHookListener,
        DownloadTask.Listener, GpsListener, AdventureSource.AdventureEvents, AdventureTasks.Listener,
        GestureHandler, SignManager.SignListener, SignSelector.Listener, Tracker.TrackingListener,
        TimeReceiver.TimeTickListener, org.oscim.map.b.a, org.oscim.map.b.b_2 {
    private RelativeLayout directionPanel;
    private VerticalLine activeLine;
    private TextView trackTypeText;
    private ImageView trackTypeImage;
    private StateButton trackButton;
    private StateButton adventureButton;
    private StateButton poiImageView;
    private StateButton poiBitmapView;
    private LinearLayout panelLayout;
    private RelativeLayout navigationLayout;
    private TextView directionText;
    private TextView distanceText;
    private ImageDirection directionArrow;
    private ImageDirection directionArrow2;
    private boolean autoCenter;
    private boolean initialFixDone;
    private boolean resumePending;
    private long lastLocationTime;
    private long lastUpdateMillis;
    private TrackLayer trackLayer;
    private AdventureLayer adventureLayer;
    private TextView titleText;
    private TextView durationText;
    private TextView altitudeLossText;
    private TextView infoText;
    private Compass compass;
    private LocationLayer directionsLayer;
    private String unitLabel;
    private String labelPrefix;
    private Tracker tracker;
    private PdopDialog pdopDialog;
    private ItemMarkerLayer<org.oscim.layers.marker.c> pointLayer;
    private long adventureId;
    private Adventure currentAdventure;
    private boolean adventureStarted;
    private org.oscim.layers.tile.b.a tileLayer;
    private NumberFormat numberFormat;
    private boolean centeredOnFix;
    private boolean mapDownloadPrompted;
    private PopupMenu popupMenu;
    private boolean mapInteracting;
    private boolean gpsEnabled;
    private boolean holdDirectionText;
    private Poi currentPoi;
    private AdventureInfo currentImage;
    private PowerManager.WakeLock wakeLock;
    private TileSource mapConfig;
    private org.oscim.map.b map;
    private Shared.StatisticsType statisticsType = Shared.StatisticsType.TypeA;
    private TrackingDirections.TrackingTypeEnum trackingType;

    private static class AdventureEntry {
        AdventureList adventure;
        ArrayList<AdventureItem2> items;

        AdventureEntry(AdventureList adventure, ArrayList<AdventureItem2> items) {
            this.adventure = adventure;
            this.items = items;
        }
    }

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
            ActivityMap.this.onItemSelected(position, id);
        }
    }

    /**
     * Defaults used until getDirectionIcon fills in the icon and label for a bearing.
     */
    private static class DirectionIcon {
        public int iconRes = R.drawable.ic_navigation_arrow_0;
        public int labelRes = R.string.label_direction_string_315;
    }

    /**
     * Adventure markers start an adventure only while tracking or simulating. All other taps
     * return false so the event is not consumed.
     */
    private class AdventureMarkerListener implements MarkerLayer.MarkerTapListener<AdventureMarker> {
        @Override
        public boolean onAdventureTap(int index, AdventureMarker marker) {
            boolean handled;
            if (!ActivityMap.this.tracker.isTracking() && !ActivityMap.this.isSimulating) {
                handled = false;
            } else {
                ActivityMap.this.startAdventure(marker.getName(), marker.getFileName());
                handled = true;
            }
            return handled;
        }

        @Override
        public boolean onAreaTap(int index, AdventurePoint2 area) {
            return false;
        }

        @Override
        public boolean onAdventureLongTap(int index, AdventureMarker marker) {
            return false;
        }

        @Override
        public boolean onAreaLongTap(int index, AdventurePoint2 area) {
            return false;
        }
    }

    /**
     * A short tap is passed on unhandled. Only a long tap selects the adventure item by id.
     */
    private class AdventureItemListener implements MarkerTapSource.PoiTapListener {
        public boolean onAdventureItemClick(int index, AdventureItem2 adventureItem) {
            ActivityMap.this.selectAdventureById(adventureItem.getId());
            return true;
        }

        @Override
        public boolean onTap(int index, Object object) {
            return ignoreAdventure(index, (AdventureItem2) object);
        }

        public boolean ignoreAdventure(int index, AdventureItem2 adventureItem) {
            return false;
        }

        @Override
        public boolean onLongTap(int index, Object object) {
            return onAdventureItemClick(index, (AdventureItem2) object);
        }
    }

    /**
     * A tap shows the sign, and a long tap is left unhandled.
     */
    private class LayerItemListener implements SignLayer.SignListener<SignItem> {
        @Override
        public boolean onItemTap(int index, SignItem signItem) {
            ActivityMap.this.showSign(signItem.getSign());
            return true;
        }

        @Override
        public boolean onWaypointLongTap(int index, SignItem signItem) {
            return false;
        }
    }

    private enum InfoPanel {
        Compass,
        Coordinates,
        Statistics
    }

    private enum UgcType {
        None,
        Track,
        AdventureSimulation,
        AdventureTrack
    }

    /**
     * Wait updates are ignored entirely. Stopped resets the navigation UI. Every other type
     * redraws the arrow, text, progress and nearby image and POI.
     */
    @Override
    public void onDirectionsUpdated(TrackingDirections directions) {
        if (directions.getTrackingType() != TrackingDirections.TrackingTypeEnum.Wait) {
            TrackType.TrackTypeEnum defaultType = TrackType.TrackTypeEnum.None;
            if (directions.getTrackingType() == TrackingDirections.TrackingTypeEnum.Stopped) {
                stopAdventureOnUi();
                navigationLayout.setVisibility(View.GONE);
                if (activeLine != null) {
                    activeLine.setProgress(0.0, 1.0);
                }
                onTrackStarted(UgcType.None);
            } else {
                distanceText.setText(labelPrefix + directions.getDistanceToTarget() + unitLabel);
                DirectionIcon icon = getDirectionIcon(directions.getBearing(), false);
                directionArrow2.setImageResId(icon.iconRes);
                Bitmap bitmap;
                String message;
                // The arrow is drawn rotated to the target bearing around its centre. Unlike
                // TrackingOut, this branch leaves trackingType unchanged.
                if (directions.getTrackingType() == TrackingDirections.TrackingTypeEnum.Initializing) {
                    Bitmap arrow = BitmapFactory.decodeResource(super.getResources(), R.drawable.ic_direction_arrow);
                    bitmap = Bitmap.createBitmap(arrow.getWidth(), arrow.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    canvas.rotate(directions.getTargetBearing(), arrow.getWidth() / 2, arrow.getHeight() / 2);
                    canvas.drawBitmap(arrow, 0.0F, 0.0F, null);
                    message = super.getString(R.string.nav_go_to, formatBearing(directions.getTargetBearing()),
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
                    message = super.getString(R.string.nav_go_to, formatBearing(directions.getTargetBearing()),
                            Float.valueOf(directions.getDistance()), super.getString(R.string.meters));
                    playAlert(directions.getAlert(), -1L);
                    showTrackingStatus(tracker.getStatus(Tracker.STATUS_TRACKING_OUT, null), directions.getTrackingType());
                } else {
                    trackingType = directions.getTrackingType();
                    long distance = directions.getDistance();
                    boolean near;
                    // For whole-number distances this means within DISTANCE_NEAR, inclusive. The
                    // same test is repeated below for the alert.
                    if (distance < Tracker.DISTANCE_NEAR + 1) {
                        near = true;
                    } else {
                        near = false;
                    }
                    DirectionIcon stepIcon = getDirectionIcon(directions.getTargetBearing(), near);
                    bitmap = BitmapFactory.decodeResource(super.getResources(), stepIcon.iconRes);
                    AdventureStep currentStep = directions.getCurrentStep();
                    AdventureStep nextStep = directions.getNextStep();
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
                        // A reached waypoint overrides the distance message computed above and
                        // plays the step alert instead of the distance alerts.
                        if (currentStep != null && directions.isWaypointReached()) {
                            message = currentStep.getText();
                            playStepAlert(directions.getAlert(), 0L, true);
                        } else if (distance < Tracker.DISTANCE_NEAR + 1) {
                            playAlert(directions.getAlert(), Tracker.DISTANCE_NEAR);
                        } else if (distance < Tracker.DISTANCE_MEDIUM + 1 && distance > Tracker.DISTANCE_MEDIUM / 2) {
                            playAlert(directions.getAlert(), Tracker.DISTANCE_MEDIUM);
                        } else if (distance < Tracker.DISTANCE_FAR + 1 && distance > Tracker.DISTANCE_FAR / 2) {}
                    } else {
                        // With no next step the message stays empty, so the check below keeps
                        // whatever direction text is already shown.
                        message = "";
                    }
                }
                directionArrow.setImageBitmap(bitmap);
                // While holdDirectionText is set, the text changes only when a waypoint is
                // reached. An empty message never replaces the current text.
                if ((!holdDirectionText || directions.isWaypointReached()) && !TextUtils.isEmpty(message)) {
                    directionText.setText(message);
                }
                // For example, a total of 5000 with 1200 covered shows 3800 and sets the line to
                // 3800 of 5000.
                long remaining = directions.getTotalDistance() - directions.getCoveredDistance();
                if (activeLine != null) {
                    activeLine.setProgress(remaining, directions.getTotalDistance());
                }
                titleText.setText(numberFormat.format(remaining) + unitLabel);
                if (durationText != null) {
                    durationText.setText(numberFormat.format(directions.getCoveredDistance()) + unitLabel);
                }
                altitudeLossText.setText(numberFormat.format(directions.getLocation().getAltitude()) + unitLabel);
                AdventureStep currentStep = directions.getCurrentStep();
                if (currentStep != null) {
                    TrackType.TrackTypeEnum trackType = TrackType.TrackTypeEnum.fromValue(currentStep.getTrackType());
                    if (trackType != TrackType.TrackTypeEnum.None) {
                        trackTypeText.setText(trackType.getTitle());
                        int iconRes = trackType.getIconRes();
                        // An icon resource of 0 falls back to the hike icon.
                        int imageRes = iconRes == 0 ? R.drawable.ic_tracktype_hike : iconRes;
                        trackTypeImage.setImageResource(imageRes);
                    }
                }
                navigationLayout.setVisibility(View.VISIBLE);
                currentImage = directions.getNearbyImage();
                if (currentImage == null) {
                    adventureButton.setVisibility(View.GONE);
                    adventureButton.setTag("");
                } else {
                    // The button tag marks the image already announced. A new image is announced
                    // and shown only after an update with no nearby image has cleared the tag to
                    // "".
                    String tag = (String) adventureButton.getTag();
                    if ((tag == null || tag.length() == 0) && !currentImage.getKey().equals(tag)) {
                        notifyTrackingEvent((long) Tracker.DISTANCE_NEAR, false, true, false);
                        adventureButton.setTag(currentImage.getKey());
                        BitmapDrawable imageDrawable = tracker.getAdventure().getImage(currentImage, true);
                        adventureButton.setImageDrawable(imageDrawable);
                        adventureButton.setVisibility(View.VISIBLE);
                    }
                }
                currentPoi = directions.getNearbyPoi();
                if (currentPoi == null) {
                    poiImageView.setVisibility(View.GONE);
                    poiImageView.setTag(Integer.valueOf(0));
                    poiBitmapView.setVisibility(View.GONE);
                } else if (poiImageView.getId() != ((Integer) poiImageView.getTag()).intValue()) {
                    notifyTrackingEvent((long) Tracker.DISTANCE_NEAR, true, false, false);
                    poiImageView.setTag(Integer.valueOf(poiImageView.getId()));
                    BitmapDrawable poiDrawable = currentPoi.getImageDrawable();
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
            // The directions layer may be active only while initializing or tracking out, and then
            // only if the directions ask for it. Every other state, including Stopped, turns it
            // off.
            if (directions.getTrackingType() != TrackingDirections.TrackingTypeEnum.Initializing
                    && directions.getTrackingType() != TrackingDirections.TrackingTypeEnum.TrackingOut) {
                directionsLayer.setActive(false);
            } else {
                directionsLayer.setActive(directions.isDirectionVisible());
            }
        }
    }

    @Override
    public void onWaypointChecked(Waypoint waypoint) {}

    @Override
    public void onWaypointSaved(Waypoint waypoint, boolean shouldExport) {
        // Type 0 refers to a track, which is selected by its track id. Any other type becomes a
        // marker on the point layer and may be exported.
        if (waypoint.getType() == 0) {
            onTrackSelected(waypoint.getTrackId());
        } else {
            TrackMarkerItem waypointMarker = new TrackMarkerItem(waypoint);
            pointLayer.addItem(waypointMarker);
            map.c();
            if (shouldExport) {
                // The export list holds the loaded waypoints plus this one, passed as the waypoint
                // list with no tracks.
                WaypointList waypointList = WaypointList.loadAll();
                waypointList.add(waypoint);
                shareKmlFile(Shared.ExchangeFile.KML, waypoint.getName(), null, waypointList);
            }
        }
    }

    @Override
    public void showText(String text) {
        Preferences preferences = Preferences.getInstance();
        if (preferences.isGpsNavigationVibrate()) {
            ((Vibrator) getSystemService("vibrator")).vibrate(new long[]{0L, 100L, 85L, 100L, 85L, 350L}, -1);
        }
        if (preferences.isGpsNavigationSound()) {
            RingtoneUtils.play(this, RingtoneManager.getDefaultUri(2));
        }
        ConfirmDialog confirmDialog = new ConfirmDialog(this);
        confirmDialog.setMessage(text);
        confirmDialog.setPositiveButton(R.string.label_ok);
        confirmDialog.setTitle(R.string.msg_adventure_started);
        confirmDialog.setTimeout(10);
        confirmDialog.show();
    }

    /**
     * Runs at most once per 100 ms and never while another update is in progress. gpsEnabled
     * doubles as the busy flag, and the reset after the try clears it even when the update throws.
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
                // lastUpdateMillis of 0 means no update has run yet. Otherwise, with a last update
                // at 1000 ms, a call at 1050 ms returns early and one at 1100 ms proceeds.
                if (lastUpdateMillis > 0L && currentMillis - lastUpdateMillis < 100L) {
                    return;
                }
                gpsEnabled = true;
                updateTrackDisplay(tracker.getLastPoint(), tracker.getTrackingData(), false);
                createTrackMarkerAt(null, false, position);
            } catch (Exception ex) {
                AppBase.getInstance().getLogger().logException(ex, ActivityMap.class);
            }
            // Reached after the update or after a caught exception, but not after the early
            // returns above. If the exception comes before currentMillis is set, this stores 0, so
            // the next call is not throttled.
            lastUpdateMillis = currentMillis;
            gpsEnabled = false;
        }
    }

    /**
     * Only action codes 0, 1 and 2 are handled. Code 2 uses the same 100 ms window and busy flag
     * as the other handler but leaves lastUpdateMillis unchanged, so only that handler advances
     * the window.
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
            // Stored in seconds, while the throttle below works in milliseconds.
            lastLocationTime = currentMillis / 1000L;
            if (lastUpdateMillis > 0L && currentMillis - lastUpdateMillis < 100L) {
                return;
            }
            gpsEnabled = true;
            createTrackMarker((TrackPoint) null, false);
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
     * At most one PDOP dialog is open at a time. The close listener clears the field. A changed
     * value dismisses the open dialog and recurses once, taking the creation branch because the
     * field is now null. The same value does nothing.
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
     * Always consumes the tap. The selection is reset only when no bubble was open to be hidden.
     */
    @Override
    public boolean onMapTap(double latitude, double longitude, org.oscim.event.e motionEvent) {
        closeMenus();
        if (!MapBubble.hideAll()) {
            resetSelection();
        }
        return true;
    }

    /**
     * Any id not matched by the coordinate or statistics cases lands in the compass branch. An id
     * that is not one of the compass ids leaves the mode at OFF, resets the orientation and still
     * reports the item as handled.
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
        } else {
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
            // Only the 3D mode starts compass updates. OFF also zeroes the displayed orientation.
            if (compassMode == Compass.Mode.C3D) {
                startCompassUpdates();
            } else if (compassMode == Compass.Mode.OFF) {
                compass.setOrientation(0.0F, 0.0F);
            }
            refreshTargetState();
            handled = true;
        }
        return handled;
    }

    public void loadPoi(long poiId) {
        SQLiteDatabase database = DatabaseManager.getMainWritable();
        Cursor cursor = database.rawQuery("select * from pois where _id = " + poiId, null);
        // A missing id yields null, which is still passed to showPoi. The cursor is closed before
        // the database.
        Poi poi = cursor.moveToFirst() ? new Poi(cursor) : null;
        cursor.close();
        database.close();
        showPoi(poi);
    }

    @Override
    public void onGpsStatusChanged(GpsStatus gpsStatus, String extra) {}

    @Override
    public void onAdventureProgress(AdventureSource.AdventureItem adventureItem) {
        MapBubble.hideAll();
        stopAdventureOnUi();
        // Only the layer refresh is posted to the UI thread. The bubble hiding and adventure stop
        // run on the calling thread.
        super.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ActivityMap.this.refreshAdventureLayer();
            }
        });
    }

    @Override
    public void onSignSelected(Work work) {
        selectSign(work);
    }

    public void exportTrack(Track track) {
        TrackList trackList = TrackList.loadAll();
        trackList.add(track);
        shareKmlFile(Shared.ExchangeFile.KML, track.getName(), trackList, null);
    }

    @Override
    public void onLocationReceived(TrackPoint point) {
        if (point != null) {
            if (point.getProvider().equals("gps")) {
                // A GPS fix that selectTrackPoint does not accept starts the worker thread.
                if (!selectTrackPoint(point)) {
                    startWorkerThread();
                }
                // Checked before the field is set below, so the download prompt runs only when the
                // very first fix is a GPS fix. If the first fix comes from another provider, this
                // path never prompts.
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

    @Override
    @SuppressLint("NewApi")
    public void onTrackingDataUpdated(TrackPoint point, TrackingData trackingData) {
        int visible = View.VISIBLE;
        if (point != null) {
            // Screen pinning is used only from API 21, where startLockTask exists.
            if (Preferences.getInstance().isGpsScreenPin() && Build.VERSION.SDK_INT > 20) {
                super.startLockTask();
            }
            // adventureId 0 means plain track recording. Any other value records against an
            // adventure.
            onTrackStarted(adventureId == 0L ? UgcType.Track : UgcType.AdventureTrack);
            autoCenter = true;
            initialFixDone = true;
            titleText.setText("");
            if (durationText != null) {
                durationText.setText("");
            }
            altitudeLossText.setText("");
            directionPanel.setVisibility(View.VISIBLE);
            updateLocation(point);
            updateTrackDisplay(point, trackingData, true);
            boolean hasAdventure;
            if (tracker.getAdventure() != null) {
                hasAdventure = true;
            } else {
                hasAdventure = false;
            }
            // The track button is shown and enabled only while the tracker holds an adventure.
            // That adventure is then remembered as current and started.
            trackButton.setEnabled(hasAdventure);
            trackButton.setVisibility(!hasAdventure ? View.GONE : visible);
            if (hasAdventure) {
                currentAdventure = tracker.getAdventure();
                adventureStarted = true;
            }
            if (Preferences.getInstance().isScreenAlwaysOn()) {
                keepScreenOn();
            }
        }
    }

    @Override
    public void onWaypointRemoved(Waypoint waypoint) {
        TrackMarkerItem waypointMarker = new TrackMarkerItem(waypoint);
        pointLayer.removeItem(waypointMarker);
        map.c();
    }

    @Override
    public void onDownloadError(String text) {
        // Restores the default rotation before reporting the error.
        Shared.applyRotationDefault(this);
        showMessageDialog(text);
    }

    /**
     * checkState true is an explicit request. It bypasses the once-only flag and the recent-stop
     * check, reports maps that cannot be cached, and stores download bounds. The automatic path
     * runs at most once per instance and needs the feature to be enabled.
     */
    public void checkMapDownload(boolean checkState) {
        if (AppBase.isSollerixApp() && !TileDownloadService.isRunning() && (checkState || !mapDownloadPrompted)
                && mapConfig != null) {
            mapDownloadPrompted = true;
            Preferences preferences = Preferences.getInstance();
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
                        GeoBounds bounds = preferences.getAdventureBoundary();
                        // without stored bounds fall back to the visible map area
                        if (!enabled && bounds == null) {
                            org.oscim.core.a mapViewArea = map.a(0);
                            // Without a map area there is nothing to bound the download, so
                            // nothing is stored or started.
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
                    // An already enabled download is left alone on the automatic path. An explicit
                    // request resets the last download and restarts the service.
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
    public boolean onMapLongPress(double latitude, double longitude, org.oscim.event.e motionEvent) {
        MapBubble.hideAll();
        return false;
    }

    @Override
    public void onWaypointSelected(Waypoint waypoint) {}

    public void showMessageDialog(String message) {
        View titleView = DialogUtils.createTitleView(super.getLayoutInflater(), R.drawable.ic_launcher,
                super.getString(R.string.app_name));
        // Blank lines around the message add padding inside the dialog.
        new AlertDialog.Builder(this).setMessage("\n" + message + "\n").setPositiveButton(R.string.label_ok, null)
                .setCustomTitle(titleView).show();
    }
}
