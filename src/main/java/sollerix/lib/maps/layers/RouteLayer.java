/*
 * Shows the current Route as a single styled path on the map. refresh() clears the shown route and
 * starts RouteWorker on a one-thread executor. The worker reads Route.getCurrent() and checks
 * whether it matches the layer's route by destination and color. If it does not match, the worker
 * posts it to a static Handler whose handleMessage calls setRoute. setRoute always clears first,
 * so at most one path is attached at a time.
 */
package sollerix.lib.maps.layers;

import sollerix.lib.routing.Route;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.oscim.backend.canvas.Paint;

public class RouteLayer extends org.oscim.layers.a.c {

    private Route route;
    private org.oscim.layers.a.a.c routeLayer;

    public RouteLayer(org.oscim.map.b map) {
        super(map);
    }

    private void startRouteTask() {
        new RouteWorker(this).execute();
    }

    public void refresh() {
        clearRoute();
        startRouteTask();
    }

    public void setRoute(Route route) {
        clearRoute();
        if (route != null) {
            this.route = route;
            // prepare() runs before getPath() is read below.
            this.route.prepare();
            org.oscim.layers.a.a.f.a builder = org.oscim.layers.a.a.f.b();
            builder.a(route.getColor());
            builder.a((float) route.getWidth());
            builder.a(Paint.Cap.ROUND);
            builder.c(4);

            ArrayList<org.oscim.core.c> l = route.getPath().getPoints();
            // A route with no points is marked invalid and no path is added. It still stays in the
            // route field, so getRoute returns it.
            if (l.size() == 0) {
                route.setValid(false);
            } else {
                routeLayer = new org.oscim.layers.a.a.c(l);
                routeLayer.a(builder.a());
                super.a(routeLayer);
                super.e();
            }
        }
    }

    public Route getRoute() {
        return route;
    }

    public void clearRoute() {
        if (routeLayer != null) {
            super.b(routeLayer);
            super.e();
            routeLayer = null;
        }
        if (route != null) {
            route = null;
        }
    }

    private static class RouteWorker implements Runnable {

        /**
         * This field is static, so each new worker replaces it. The handler always acts on the
         * layer given to the most recently created worker.
         */
        private static RouteLayer routeLayer;
        /**
         * Created when the class loads, so it binds to that thread's Looper. setRoute therefore
         * runs there, not on the executor thread.
         */
        private static Handler mActivityHandler = new Handler() {
            @Override
            public void handleMessage(Message m) {
                RouteLayer routeLayer = RouteWorker.routeLayer;
                routeLayer.setRoute((Route) m.obj);
            }
        };
        private ExecutorService exec;

        RouteWorker(RouteLayer routeLayer) {
            this.routeLayer = routeLayer;
        }

        private void execute() {
            // Each refresh creates a new one-thread pool. run() shuts it down at its end, so the
            // thread does not outlive the task.
            exec = Executors.newFixedThreadPool(1);
            exec.execute(this);
        }

        public void run() {
            Route loadRoute = Route.getCurrent();
            if (loadRoute != null) {
                // After refresh() this is null unless setRoute ran in between, so a refreshed
                // route is posted even when it equals the old one.
                Route currentRoute = routeLayer.getRoute();
                boolean isSame = false;
                if (currentRoute != null) {
                    isSame = (
                                (currentRoute.getDestination() == loadRoute.getDestination()) &&
                                (currentRoute.getColor() == loadRoute.getColor())
                             );
                }
                if (!isSame) {
                    //Load route
                    Message msg = mActivityHandler.obtainMessage(-1, loadRoute);
                    mActivityHandler.sendMessage(msg);
                }
            }

            // Shutdown task
            exec.shutdown();
            exec = null;
        }
    }
}
