package sollerix.lib.maps.data.adventures;

import sollerix.lib.tracking.TrackType;
import sollerix.lib.tracking.TrackingActivity;

/**
 * Runs an adventure as a simulation: a position moves along the route at twenty times the
 * activity's speed, once a second, and each move is reported to the listener.
 */
public class AdventureSource {

    public interface AdventureEvents {
        /**
         * The simulation starts at this item.
         */
        void onAdventureItemSelected(AdventureItem item);

        /**
         * The position moved; step is the instruction in force there, or null.
         */
        void onAdventureLoaded(AdventureItem item, AdventureStep step);

        /**
         * The end of the route was reached; the simulation has stopped.
         */
        void onAdventureProgress(AdventureItem item);
    }

    /**
     * The simulated position and the route around it.
     */
    public static class AdventureItem {
        public org.oscim.core.c location;
        public double coveredDistance;
        public double totalDistance;
        public double elevation;
        public TrackType.TrackTypeEnum trackType = TrackType.TrackTypeEnum.None;
        // Point indexes of the route part the current step covers.
        public int routeStart;
        public int routeEnd;
    }

    private static final long INTERVAL = 1000L;
    private static final float SPEEDUP = 20.0f;

    private final AdventureEvents listener;
    private final Adventure adventure;
    private Thread thread;
    private volatile boolean running;
    private boolean active;

    public AdventureSource(AdventureEvents listener, Adventure adventure) {
        this.listener = listener;
        this.adventure = adventure;
    }

    public synchronized void start() {
        if (active || adventure.getPoints().size() < 2) {
            return;
        }
        active = true;
        running = true;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                simulate();
            }
        });
        thread.start();
    }

    public synchronized void stop() {
        running = false;
        active = false;
        if (thread != null) {
            thread.interrupt();
            thread = null;
        }
    }

    /**
     * Started and not stopped, even after the end was reached.
     */
    public boolean isActive() {
        return active;
    }

    public boolean isRunning() {
        return running;
    }

    private void simulate() {
        adventure.prepare();
        // speed factor is in km/h
        double step = TrackingActivity.ActivityType.fromAdventureType(adventure.getActivityType()).getSpeedFactor() / 3.6 * SPEEDUP;
        double total = adventure.getRouteLength();
        double covered = 0.0;
        listener.onAdventureItemSelected(itemAt(0.0, total));
        while (running) {
            AdventureItem item = itemAt(covered, total);
            listener.onAdventureLoaded(item, stepAt(item.routeStart));
            if (covered >= total) {
                running = false;
                listener.onAdventureProgress(item);
                break;
            }
            try {
                Thread.sleep(INTERVAL);
            } catch (InterruptedException e) {
                break;
            }
            covered = Math.min(total, covered + step);
        }
    }

    /**
     * The last step that starts at or before the point index.
     */
    private AdventureStep stepAt(int index) {
        AdventureStep result = null;
        for (int i = 0; adventure.getStep(i) != null; i++) {
            if (adventure.getStep(i).getIndex() <= index) {
                result = adventure.getStep(i);
            }
        }
        return result;
    }

    private AdventureItem itemAt(double covered, double total) {
        int segment = adventure.segmentAt(covered);
        AdventurePoint from = adventure.getPoints().get(segment);
        AdventurePoint to = adventure.getPoints().get(segment + 1);
        double start = adventure.distanceAt(segment);
        double length = adventure.distanceAt(segment + 1) - start;
        double fraction = length <= 0 ? 0 : Math.max(0, Math.min(1, (covered - start) / length));
        AdventureItem item = new AdventureItem();
        item.location = new org.oscim.core.c(from.getLatitude() + fraction * (to.getLatitude() - from.getLatitude()),
                from.getLongitude() + fraction * (to.getLongitude() - from.getLongitude()));
        item.elevation = from.getAltitude() + fraction * (to.getAltitude() - from.getAltitude());
        item.coveredDistance = covered;
        item.totalDistance = total;
        AdventureStep current = stepAt(segment);
        item.routeStart = current == null ? 0 : current.getIndex();
        item.routeEnd = adventure.getPoints().size() - 1;
        for (int i = 0; adventure.getStep(i) != null; i++) {
            int index = adventure.getStep(i).getIndex();
            if (index > item.routeStart) {
                item.routeEnd = index;
                break;
            }
        }
        if (current != null) {
            item.trackType = TrackType.TrackTypeEnum.fromValue(current.getTrackType());
        }
        return item;
    }
}
