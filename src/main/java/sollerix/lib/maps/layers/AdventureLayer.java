/*
 * Builds a map path and point markers for one adventure on a worker thread and attaches them to
 * this layer on the handler's thread. setAdventure and loadAdventure each start a LoadTask with
 * its own one-thread executor. The task registers this layer as the adventure's update listener,
 * reads the track and points, and posts a LoadResult. The handler passes that result to
 * applyResult, which detaches the previous overlays before adding the new ones. Every update
 * notice from the adventure starts a new load, so the overlays are rebuilt rather than patched.
 */
package sollerix.lib.maps.layers;

import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventurePoint;

import android.graphics.Color;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.oscim.backend.canvas.Paint;
import org.oscim.layers.a.a.f;

public class AdventureLayer extends org.oscim.layers.a.c implements Adventure.UpdateListener {

    /**
     * Only the two accessors below read or write this flag.
     */
    private boolean loaded;
    private Adventure adventure;

    public enum ContainsType {
        None,
        Line,
        Photo,
        Node
    }

    /**
     * Track points of the last applied result; applyResult replaces them, and removeOverlays
     * leaves them as they are.
     */
    private ArrayList<org.oscim.core.c> points;
    private org.oscim.layers.a.a.c pathLayer;
    /**
     * Starts empty so that removeOverlays can loop over it before any result has arrived.
     */
    private ArrayList<org.oscim.layers.a.a.d> markers = new ArrayList<>();

    public AdventureLayer(org.oscim.map.b map) {
        super(map);
    }

    public boolean getLoaded() {
        return loaded;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public void clear() {
        removeOverlays();
    }

    private static class LoadTask implements Runnable {

        /**
         * The layer that created this task. Each result carries it, so the handler applies the
         * result to that layer.
         */
        private AdventureLayer layer;

        private Adventure adventure;

        private ExecutorService executor;
        /**
         * One handler is shared by all tasks, and it is created when LoadTask is first used. Each
         * message names its own target layer, so results from different layers don't mix.
         */
        private static Handler handler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                LoadResult result = (LoadResult) message.obj;
                result.layer.applyResult(result);
            }
        };

        LoadTask(AdventureLayer owner, Adventure adventure) {
            this.layer = owner;
            this.adventure = adventure;
        }

        private void startLoading() {
            // Each task gets a fresh one-thread pool, so overlapping loads run side by side. Their
            // results are applied in the order they finish, and the last one applied replaces the
            // others.
            this.executor = Executors.newFixedThreadPool(1);
            this.executor.execute(this);
        }

        @Override
        public void run() {
            Message msg;
            try {
                if (adventure != null) {
                    // Registering here means later updates reach onAdventureUpdated, which starts
                    // another load.
                    adventure.addUpdateListener(layer);
                    adventure.setLoading(true);

                    int color = adventure.getColor();
                    f.a style = f.b();
                    // Track colour keeps the adventure's RGB with alpha fixed at 150 of 255.
                    style.a(Color.argb(150, Color.red(color), Color.green(color), Color.blue(color)));
                    style.a(4.0f);
                    style.a(Paint.Cap.ROUND);
                    style.c(4);

                    ArrayList<org.oscim.core.c> points = adventure.getTrackPoints();
                    // An empty track posts no message, so the overlays applied earlier stay
                    // attached.
                    if (points.size() == 0) {
                        adventure.setHasPoints(false);
                    }
                    else {
                        org.oscim.layers.a.a.c path = new org.oscim.layers.a.a.c(points);
                        path.a(style.a());

                        LoadResult result = new LoadResult(adventure, points);
                        result.layer = layer;
                        result.pathOverlay = path;

                        f.a ps = f.b();
                        ps.b(Color.WHITE);
                        ps.a(15.0);
                        f markerStyle = ps.a();

                        // Builds one marker per adventure point, and all of them share
                        // markerStyle.
                        for (AdventurePoint point : adventure.getPoints()) {
                            org.oscim.layers.a.a.d marker = new org.oscim.layers.a.a.d(point.getPosition());
                            marker.a(markerStyle);
                            result.overlays.add(marker);
                        }

                        // The handler reads only obj, so the -1 message code is never checked.
                        msg = handler.obtainMessage(-1, result);
                        handler.sendMessage(msg);
                    }
                }
            } catch (Exception e) {
            }
            // Runs after a success, an empty track or a caught exception, so the pool is shut down
            // in each of those cases.
            this.executor.shutdown();
            this.executor = null;
        }
    }

    /**
     * The adventure is stored at once, but the overlays change only when the result is applied. A
     * null adventure makes the task do nothing, so the current overlays remain.
     */
    public void setAdventure(Adventure adventure) {
        this.adventure = adventure;

        LoadTask task = new LoadTask(this, adventure);
        task.startLoading();
    }

    public void loadAdventure() {
        LoadTask task = new LoadTask(this, adventure);
        task.startLoading();
    }

    @Override
    public void onAdventureUpdated(Adventure adventure) {
        loadAdventure();
    }

    /**
     * Replaces the path and markers of an earlier result: the path first, then the markers.
     */
    private void applyResult(LoadResult result) {
        // Old overlays are detached first. removeOverlays also nulls adventure, which the next
        // line sets again.
        removeOverlays();
        this.adventure = result.adventure;
        this.points = result.points;
        this.pathLayer = result.pathOverlay;
        this.markers = result.overlays;

        super.a(pathLayer);
        for (org.oscim.layers.a.a.d overlay : result.overlays)
            super.a(overlay);
        super.e();
    }

    /**
     * Carries what run built on the worker thread to the handler. run fills every field before
     * sending the message.
     */
    private static class LoadResult {
        AdventureLayer layer;
        Adventure adventure;
        ArrayList<org.oscim.core.c> points;
        org.oscim.layers.a.a.c pathOverlay;
        ArrayList<org.oscim.layers.a.a.d> overlays;

        LoadResult(Adventure adventure, ArrayList<org.oscim.core.c> points) {
            this.adventure = adventure;
            this.points = points;
            this.overlays = new ArrayList<>();
        }
    }

    /**
     * Detaches the path and the point markers and forgets the adventure.
     */
    public void removeOverlays() {
        if (pathLayer != null) {
            super.b(pathLayer);
        }
        for (org.oscim.layers.a.a.d marker : markers)
            super.b(marker);
        super.e();
        pathLayer = null;
        markers = new ArrayList<>();

        // With the adventure cleared, a later loadAdventure call without setAdventure has nothing
        // to load.
        if (adventure != null) {
            adventure = null;
        }
    }
}
