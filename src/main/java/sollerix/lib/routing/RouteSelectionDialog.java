/*
 * Lets the user pick and download a route to an adventure or point of interest, starting from the
 * user's current position. Creating the dialog builds a RouteFetcher and then looks for a
 * position: first the app's last track point, then the GPS manager's last location, then the first
 * GPS update. That position goes to requestRoutes. With the SolleRix source, the fetched list
 * arrives in onRoutesLoaded; with any other source, a list of route types is shown instead. A
 * click goes to downloadRoute, and the fetcher's progress, saving and saved callbacks drive the
 * wait view until the route reaches the listener.
 */
package sollerix.lib.routing;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.gps.GpsEventListener;
import sollerix.lib.gps.GpsListener;
import sollerix.lib.gps.GpsManager;
import sollerix.lib.gps.GpsStatus;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.maps.layers.SvgBitmap;
import sollerix.lib.settings.Preferences;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.utils.DateTime;
import sollerix.lib.utils.DialogUtils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

@SuppressWarnings("ResultOfMethodCallIgnored")
public class RouteSelectionDialog extends DialogFragment implements GpsListener, RouteFetcher.FetchListener {

    /**
     * Set in onAttach only when the host activity implements Listener; while null, selection
     * results and cancels go nowhere.
     */
    private Listener listener;

    private Activity activity;
    private TextView statusText;
    private LinearLayout waitFrame;
    private ListView routeList;
    private ProgressBar progressBar;
    private ProgressBar waitProgressBar;

    private Adventure adventure;

    private GpsManager locationTracker;
    /**
     * True once a position has been taken from GPS; it keeps a second GPS update from requesting
     * routes again and tells cancelSelection whether the tracker still runs.
     */
    private boolean fixReceived;

    private RouteFetcher routeFetcher;
    private RouteListAdapter sourceRouteAdapter;
    private RouteTypeAdapter typeAdapter;
    /**
     * Target of the route: set by setPoi, by setAdventure for loops, or in requestRoutes from
     * whichever adventure end is nearer the user.
     */
    private TrackPoint startPoint;
    /**
     * User position kept so downloadRoute can build a route of the chosen type when the source is
     * not SolleRix.
     */
    private TrackPoint endPoint;
    private String routeNameSuffix;
    private Route.RouteSource routeSource;
    private int progress;
    /**
     * Set by cancelSelection and checked in onRoutesLoaded and onRouteSaved, so fetcher results
     * that arrive after a cancel do nothing.
     */
    private boolean cancelled;

    public interface Listener {
        void onSelectionCancelled();
        void onRouteChosen(Route route);
    }

    /**
     * Can run from onCreateDialog, so statusText and routeFetcher must already be set; with
     * neither a target nor an adventure it returns and nothing is fetched.
     */
    private void requestRoutes(TrackPoint end) {
        if (startPoint == null) {
            if (adventure == null)
                return;
            // start from whichever end of the adventure is nearer
            if (adventure.getStartPoint().distanceTo(end) < adventure.getEndPoint().distanceTo(end))
                startPoint = new TrackPoint(adventure.getStartPoint().getLocation());
            else
                startPoint = new TrackPoint(adventure.getEndPoint().getLocation());
        }

        if (routeSource == Route.RouteSource.SolleRix) {
            statusText.setText(R.string.label_connecting);
            // both paths route from the user's position (end) to the target (startPoint)
            routeFetcher.fetchRoutes(end, startPoint, 0, false);
        } else {
            // The other sources download by route type, so the user position is kept for
            // downloadRoute and the type list replaces the wait view.
            endPoint = end;
            typeAdapter = new RouteTypeAdapter(activity);
            routeList.setAdapter(typeAdapter);
            waitFrame.setVisibility(View.GONE);
            routeList.setVisibility(View.VISIBLE);
        }
    }

    private void cancelSelection() {
        // Set first so that fetcher callbacks already under way are ignored.
        cancelled = true;
        // After a fix the tracker was already stopped; a null locationTracker means the position
        // came from the app's last track point and GPS never started.
        if (locationTracker != null && !fixReceived)
            locationTracker.stop();
        dismiss();
        // The listener hears after dismissal; onRoutesLoaded calls notifyListener(null) right
        // after this, so an empty result reaches both callbacks.
        if (listener != null)
            listener.onSelectionCancelled();
    }

    public void setAdventure(Adventure adventure) {
        // A loop starts and ends at one place, so its start becomes the target now; other
        // adventures leave startPoint null so requestRoutes picks the nearer end. Call before the
        // dialog is created, since onCreateDialog may request routes at once.
        if (adventure.getLoopType() == Adventure.LoopType.Loop)
            startPoint = new TrackPoint(adventure.getStartPoint().getLocation());
        this.adventure = adventure;
        routeNameSuffix = " " + adventure.getName();
    }

    public void setPoi(Poi poi) {
        // Sets the target directly and leaves adventure null, so the dialog title uses the
        // launcher icon.
        startPoint = poi.getPosition();
        routeNameSuffix = " " + poi.getName();
    }

    /**
     * itemIndex indexes whichever adapter requestRoutes or onRoutesLoaded installed, chosen by the
     * same routeSource test.
     */
    private void downloadRoute(int itemIndex) {
        routeList.setVisibility(View.GONE);
        waitFrame.setVisibility(View.VISIBLE);
        statusText.setText(R.string.label_downloading_route);

        if (routeSource == Route.RouteSource.SolleRix) {
            Route route = (Route)sourceRouteAdapter.getItem(itemIndex);
            // The name is the string prefix plus routeNameSuffix, which is a space followed by the
            // adventure or POI name.
            route.setName(super.getString(R.string.route_name_preffix) + routeNameSuffix);
            routeFetcher.downloadRoute(route);
        } else {
            Route.RouteType type = (Route.RouteType)typeAdapter.getItem(itemIndex);
            // Routed from the stored user position to the target, the same direction as the
            // SolleRix fetch.
            Route route = new Route(type, endPoint, startPoint);
            route.setName(super.getString(R.string.route_name_preffix) + routeNameSuffix);
            route.setSource(routeSource);
            routeFetcher.downloadRoute(route);
        }
    }

    private void notifyListener(Route route) {
        if (listener != null)
            listener.onRouteChosen(route);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof Listener)
            listener = (Listener)activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        this.activity = super.getActivity();
        // Read once per dialog, so a changed route source applies only when the dialog is next
        // created.
        this.routeSource = Preferences.getInstance().getRouteSource();

        LayoutInflater inflater = LayoutInflater.from(activity);
        View dialogView = inflater.inflate(R.layout.dialog_routes, null);
        statusText = (TextView)dialogView.findViewById(R.id.txtStatus);
        waitFrame = (LinearLayout)dialogView.findViewById(R.id.frameWait);
        routeList = (ListView)dialogView.findViewById(R.id.list);
        routeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                downloadRoute(position);
            }
        });
        progressBar = (ProgressBar)dialogView.findViewById(R.id.progressBar1);
        waitProgressBar = (ProgressBar)dialogView.findViewById(R.id.progressBar2);

        View title;
        if (adventure == null)
            title = DialogUtils.createTitleView(inflater, R.drawable.ic_launcher, super.getString(R.string.label_downloading_routes));
        else
            title = DialogUtils.createTitleView(inflater, SvgBitmap.getAdventureBitmap(adventure, SvgBitmap.ViewType.Medium), super.getString(R.string.label_downloading_routes));

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(dialogView);
        builder.setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                cancelSelection();
            }
        });
        builder.setCustomTitle(title);
        builder.setTitle(null);

        AlertDialog dialog = builder.create();
        // Back and outside touches do nothing, so the Cancel button is the user's only way out,
        // and it runs cancelSelection to stop GPS and notify the listener.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        // Must exist before tryRecentFix, which can reach requestRoutes and the fetcher.
        this.routeFetcher = new RouteFetcher(this);

        if (!tryRecentFix(AppBase.getLastTrackPoint())) {
            locationTracker = new GpsManager(activity);
            // Zero time and distance ask for every update; onLocationChanged acts on the first
            // only.
            locationTracker.requestUpdates(this, 0, 0.0f);

            // A fresh cached GPS location is used at once and the tracker stopped; otherwise it
            // keeps running until the first update arrives.
            if (tryRecentFix(locationTracker.getLastLocation())) {
                fixReceived = true;
                locationTracker.stop();
            }
        }

        return dialog;
    }

    // Uses the point only if it is at most five minutes old
    private boolean tryRecentFix(TrackPoint recentPoint) {
        // A zero time counts as no timestamp. The limit is 300000 ms, so a point taken 240000 ms
        // ago is used and one taken 360000 ms ago is rejected.
        if (recentPoint != null && recentPoint.getTime() != 0) {
            if (new DateTime().getMillis() - recentPoint.getTime() <= 5 * 60 * 1000) {
                requestRoutes(recentPoint);
                return true;
            }
        }
        return false;
    }

    @Override
    public void onLocationChanged(GpsEventListener sender, TrackPoint trackPoint) {
        // Updates can still arrive before stop takes effect; the flag keeps them from starting a
        // second request.
        if (!fixReceived) {
            fixReceived = true;
            statusText.setText(R.string.label_connecting);
            requestRoutes(trackPoint);
            locationTracker.stop();
        }
    }

    @Override
    public void onProviderDisabled(GpsEventListener sender, String event) { }

    @Override
    public void onStatusChanged(GpsEventListener sender, String provider, int status, Bundle extras) { }

    @Override
    public void onGpsStatusChanged(GpsStatus gpsStatus) { }

    @Override
    public void onProviderEnabled(GpsEventListener sender, String event) { }

    @Override
    public void onRoutesLoaded(RouteList routes) {
        if (!cancelled) {
            // No routes ends the dialog: cancelSelection dismisses it and reports a cancel, and
            // then the listener also receives a null route.
            if (routes == null || routes.size() == 0) {
                cancelSelection();
                notifyListener(null);
            } else {
                sourceRouteAdapter = new RouteListAdapter(activity, routes);
                routeList.setAdapter(sourceRouteAdapter);
                waitFrame.setVisibility(View.GONE);
                routeList.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onRouteSaved(Route route) {
        if (cancelled)
            return;
        // A route with no points is reported as null, and a null route passes through as null;
        // either way the dialog then closes.
        notifyListener(route == null || route.getPoints().size() != 0 ? route : null);
        dismiss();
    }

    @Override
    public void onProgress(int percentFinished) {
        // Redraws only when the percentage changes; the first report switches the bar from
        // indeterminate to a scale of 0 to 100.
        if (progress != percentFinished) {
            progress = percentFinished;
            progressBar.setIndeterminate(false);
            progressBar.setMax(100);
            progressBar.setProgress(progress);
        }
    }

    @Override
    public void onSavingRoute() {
        statusText.setText(R.string.label_saving_route);
        // INVISIBLE hides the spinner but keeps its space in the layout.
        waitProgressBar.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);
    }
}
