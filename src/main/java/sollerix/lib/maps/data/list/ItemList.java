package sollerix.lib.maps.data.list;

import sollerix.lib.R;
import sollerix.lib.database.DatabaseManager;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventureList;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.maps.data.adventures.Pois;
import sollerix.lib.routing.Route;
import sollerix.lib.sites.Site;
import sollerix.lib.sites.SiteList;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.TrackList;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.Waypoint;
import sollerix.lib.tracking.WaypointList;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Entries of the favourites and near-me lists. Each kind of item that has entries gets a header
 * followed by its items, in the order adventures, POIs, sites, tracks, waypoints, routes. A list
 * without items holds one notice instead.
 */
public class ItemList extends ArrayList<ListEntry> {
    /**
     * What to list: the favourite items of every kind, or every POI and site, nearest first.
     */
    public static final int FAVORITES = 0;
    public static final int NEAR = 1;

    private static final long EMPTY_ID = -100;

    private final Context context;
    private final int what;
    private final ArrayList<Adventure> adventures = new ArrayList<>();
    private final ArrayList<Poi> pois = new ArrayList<>();
    private final ArrayList<Route> routes = new ArrayList<>();
    // null where nothing of that kind is listed
    private SiteList sites;
    private TrackList tracks;
    private WaypointList waypoints;

    public ItemList(Context context, TrackPoint currentLocation, int what) {
        this.context = context;
        this.what = what;
        boolean favoritesOnly = what != NEAR;
        for (Poi poi : Pois.getAll()) {
            if (favoritesOnly ? poi.isFavorite() : poi.hasLocation())
                pois.add(poi);
        }
        Collections.sort(pois, new PoiComparator(Pois.SortOrder.Name));
        sites = SiteList.loadFavorites(favoritesOnly);
        if (sites != null)
            sites.sortByName();
        if (favoritesOnly) {
            for (Adventure adventure : new AdventureList()) {
                if (adventure.isFavorite())
                    adventures.add(adventure);
            }
            tracks = TrackList.loadFavorites();
            waypoints = WaypointList.loadFavorites();
            loadFavoriteRoutes();
        }
        setCurrentLocation(currentLocation);
    }

    private void loadFavoriteRoutes() {
        SQLiteDatabase db = DatabaseManager.getMainReadable();
        if (db == null)
            return;
        ArrayList<Long> ids = new ArrayList<>();
        Cursor cursor = db.rawQuery("select _id from routes where favorite = 1 order by time desc", null);
        while (cursor.moveToNext())
            ids.add(cursor.getLong(0));
        cursor.close();
        db.close();
        // Each route opens the database itself, so they are read after it is closed here.
        for (long id : ids)
            routes.add(new Route(id));
    }

    /**
     * Measures POIs, sites and waypoints from the location and sorts them nearest first, then
     * rebuilds the entries. A null location keeps the distances and the order.
     */
    public void setCurrentLocation(TrackPoint location) {
        if (location != null) {
            for (Poi poi : pois)
                poi.updateDistanceFrom(location);
            Collections.sort(pois, new PoiComparator(Pois.SortOrder.Distance));
            if (sites != null) {
                sites.updatePosition(location);
                sites.sortBy(Pois.SortOrder.Distance);
            }
            if (waypoints != null) {
                for (Waypoint waypoint : waypoints)
                    waypoint.updateBearingDistance(location);
                waypoints.sortByDistance();
            }
        }
        build();
    }

    private void build() {
        super.clear();
        addSection(-1, R.string.menu_adventures, adventures);
        addSection(-2, R.string.menu_pois, pois);
        addSection(-3, R.string.menu_sites, sites);
        addSection(-4, R.string.list_header_tracks, tracks);
        addSection(-5, R.string.list_header_waypoints, waypoints);
        addSection(-6, R.string.list_header_routes, routes);
        if (super.isEmpty()) {
            int notice = what == NEAR ? R.string.list_empty_near : R.string.list_empty_favorites;
            super.add(new ListEntry(EMPTY_ID, context.getString(notice), false));
        }
    }

    private void addSection(long headerId, int titleId, List<?> items) {
        if (items == null || items.isEmpty())
            return;
        super.add(new ListEntry(headerId, context.getString(titleId), true));
        for (Object item : items)
            super.add(new ListEntry(idOf(item), item));
    }

    private static long idOf(Object item) {
        if (item instanceof Adventure)
            return ((Adventure) item).getRowId();
        if (item instanceof Poi)
            return ((Poi) item).getId();
        if (item instanceof Site)
            return ((Site) item).getRowId();
        if (item instanceof Track)
            return ((Track) item).getId();
        if (item instanceof Waypoint)
            return ((Waypoint) item).getDbId();
        return ((Route) item).getId();
    }

    /**
     * By name ignoring case, or by distance with equal distances by name. Unlike the site and
     * waypoint comparators, a distance of 0 (a POI at the location itself) sorts first.
     */
    private static class PoiComparator implements Comparator<Poi> {
        private final Pois.SortOrder order;

        PoiComparator(Pois.SortOrder order) {
            this.order = order;
        }

        @Override
        public int compare(Poi left, Poi right) {
            int c = order == Pois.SortOrder.Name ? 0 : Float.compare(left.getDistance(), right.getDistance());
            return c != 0 ? c : left.getName().compareToIgnoreCase(right.getName());
        }
    }
}
