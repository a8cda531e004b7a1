/*
 * Fetches routes between two fixed points from the stub routing server and reads them through a
 * listener. The test first asks for a route of each type from the app's own server and checks
 * their order, start and relative durations. It then downloads an OSRM route of each type, waits
 * for it to be saved, and reloads it by id to compare it with the fetched route. A second test
 * asks for a point beyond the poles, which must give an empty list and no saved route.
 */
package sollerix.lib.routing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sollerix.lib.AppBase;
import sollerix.lib.tracking.TrackPoint;
import sollerix.testing.TestEnv;

@RunWith(RobolectricTestRunner.class)
public class RouteFetcherTest {
    /**
     * FROM is the start point that every fetched route must begin with; TO is the end point that
     * every stored route must finish on.
     */
    private static final TrackPoint FROM = new TrackPoint(37.0745, 22.4302);
    private static final TrackPoint TO = new TrackPoint(37.0900, 22.4500);

    /** The SolleRix server gives a route of each type; the OSRM server's route of each type is stored with its points. */
    @Test
    public void routesOfEachSourceAndType() throws Exception {
        TestEnv.servers();
        AppBase.getConfig();
        Listener listener = new Listener();
        new RouteFetcher(listener).fetchRoutes(FROM, TO, 0, true);
        RouteList routes = listener.awaitRoutes();
        // There is one route per type, in the order of the type enum.
        assertEquals(Route.RouteType.values().length, routes.size());
        for (int i = 0; i < routes.size(); i++) {
            assertEquals(Route.RouteType.values()[i], routes.get(i).getType());
            assertEquals(Route.RouteSource.SolleRix, routes.get(i).getSource());
            assertEquals(FROM.getLatitude(), routes.get(i).getPoints().get(0).getLatitude(), 1e-6);
        }
        // slower on foot than by bicycle than by car
        assertTrue(routes.get(2).getDuration() > routes.get(1).getDuration() && routes.get(1).getDuration() > routes.get(0).getDuration());

        // Each download gets a fresh listener and is checked against the fetched route of the same
        // type.
        for (Route.RouteType type : Route.RouteType.values()) {
            Route route = new Route(type, FROM, TO);
            route.setSource(Route.RouteSource.Osrm);
            route.setName("To the castle");
            listener = new Listener();
            new RouteFetcher(listener).downloadRoute(route);
            Route saved = listener.awaitSaved();
            // A route built from the saved id and then prepared is read back from storage, so
            // these checks test what was kept.
            Route stored = new Route(saved.getId());
            stored.prepare();
            assertEquals(type, stored.getType());
            // The stored length must be within 1 of the length of the fetched route of the same
            // type.
            assertEquals(routes.get(type.ordinal()).getLength(), stored.getLength(), 1);
            assertEquals(saved.getPoints().size(), stored.getPoints().size());
            assertEquals(TO.getLongitude(), stored.getPoints().get(stored.getPoints().size() - 1).getLongitude(), 1e-6);
        }
    }

    /** A server that refuses the request gives an empty list, and no route is stored. */
    @Test
    public void refusedRequestGivesNoRoute() throws Exception {
        TestEnv.servers();
        AppBase.getConfig();
        // A latitude of 95° is beyond the pole, which the server refuses.
        TrackPoint nowhere = new TrackPoint(95, 22.4);
        Listener listener = new Listener();
        new RouteFetcher(listener).fetchRoutes(FROM, nowhere, 0, false);
        assertEquals(0, listener.awaitRoutes().size());
        Route route = new Route(Route.RouteType.Foot, FROM, nowhere);
        route.setSource(Route.RouteSource.Osrm);
        // The listener can be reused because await clears its done flag after each wait.
        new RouteFetcher(listener).downloadRoute(route);
        assertNull(listener.awaitSaved());
    }

    private static class Listener implements RouteFetcher.FetchListener {
        /**
         * The routes, saved route and done fields are written by the callbacks on the main thread
         * and read after await returns.
         */
        RouteList routes;
        Route saved;
        /**
         * Either callback sets this flag; await clears it after waiting, so the next wait does not
         * end early.
         */
        boolean done;

        public void onRoutesLoaded(RouteList routes) {
            this.routes = routes;
            done = true;
        }

        public void onRouteSaved(Route route) {
            saved = route;
            done = true;
        }

        public void onProgress(int percent) {
        }

        public void onSavingRoute() {
        }

        RouteList awaitRoutes() throws InterruptedException {
            await();
            return routes;
        }

        Route awaitSaved() throws InterruptedException {
            await();
            return saved;
        }

        /** Lets the background task run and post its result to the main thread (at most 5 s). */
        private void await() throws InterruptedException {
            // Waits up to 250 × 20 ms, about 5 s, idling the main looper so the posted result is
            // delivered. It does not fail on timeout; the caller then sees null.
            for (int i = 0; i < 250 && !done; i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            done = false;
        }
    }
}
