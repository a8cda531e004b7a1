/*
 * A list of sites with static loaders. Each loader opens the sites database, reads the matching
 * rows into sites made by AppBase.createDefaultSite, and closes the cursor and the database before
 * returning. Each loader returns null when no database is available. A loaded list can have every
 * site's distance refreshed from a track point and can be sorted by name or by distance, so
 * updatePosition should run before a distance sort.
 */
package sollerix.lib.sites;

import sollerix.lib.AppBase;
import sollerix.lib.database.DatabaseManager;
import sollerix.lib.maps.data.adventures.Pois;
import sollerix.lib.tracking.TrackPoint;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class SiteList extends ArrayList<Site> {

    public static SiteList loadBySubType(int subType) {
        SQLiteDatabase database = DatabaseManager.getSitesWritable();
        if (database == null) {
            return null;
        }

        SiteList result = new SiteList();
        String where;
        // Sub type 1002 stands for all sites and then skips those with sub type 890. Any other
        // value selects only that sub type, so asking for 890 directly still returns those sites.
        if (subType == 1002) {
            where = "select * from sites";
        } else {
            where = "select * from sites where sub_type = " + subType;
        }
        Cursor cursor = database.rawQuery(where, null);
        while (cursor.moveToNext()) {
            Site site = AppBase.getInstance().createDefaultSite();
            site.readCursor(cursor);
            if (subType == 1002 && site.getSubType() == 890) continue;
            result.add(site);
        }
        cursor.close();
        database.close();

        return result;
    }

    public static SiteList loadByRegion(long regionId) {
        SQLiteDatabase database = DatabaseManager.getSitesWritable();
        if (database == null) {
            return null;
        }

        SiteList result = new SiteList();
        String where;
        // Region id 1002 selects every site. In both cases, sites with sub type 890 are left out.
        if (regionId == 1002) {
            where = "select * from sites";
        } else {
            where = "select * from sites where region_id = " + regionId;
        }
        Cursor cursor = database.rawQuery(where, null);
        while (cursor.moveToNext()) {
            Site site = AppBase.getInstance().createDefaultSite();
            site.readCursor(cursor);
            if (site.getSubType() != 890) {
                result.add(site);
            }
        }
        cursor.close();
        database.close();

        return result;
    }

    public static SiteList loadFavorites(boolean favoritesOnly) {
        SQLiteDatabase database = DatabaseManager.getSitesWritable();
        if (database == null) {
            return null;
        }

        SiteList result = new SiteList();
        // Unlike the other loaders, this one keeps sites of sub type 890.
        String where = "select * from sites";
        // favoritesOnly limits the rows to favorite = 1; otherwise every site is returned.
        if (favoritesOnly) where += " where favorite = 1";
        Cursor cursor = database.rawQuery(where, null);
        while (cursor.moveToNext()) {
            Site site = AppBase.getInstance().createDefaultSite();
            site.readCursor(cursor);
            result.add(site);
        }
        cursor.close();
        database.close();

        return result;
    }

    public void sortByName() {
        Collections.sort(this, new SiteComparator(Pois.SortOrder.Name));
    }

    public void sortBy(Pois.SortOrder sortOrder) {
        Collections.sort(this, new SiteComparator(sortOrder));
    }

    /**
     * Recomputes each site's stored distance, which the distance comparator and the adapter both
     * read.
     */
    public void updatePosition(TrackPoint currentPoint) {
        for (Site site : this) {
            site.updateDistanceFrom(currentPoint);
        }
    }

    /**
     * Orders sites by the given sort order; any order other than Name sorts by distance.
     */
    private class SiteComparator implements Comparator {

        private Pois.SortOrder order;

        SiteComparator(Pois.SortOrder order) {
            this.order = order;
        }

        @Override
        public int compare(Object left, Object right) {
            Site leftSite = (Site)left;
            Site rightSite = (Site)right;

            int c;

            // Name order is case-sensitive. Distance order falls back to case-insensitive names
            // when both distances are exactly 0. For example, 1200 against 2500 gives -1.
            if (this.order == Pois.SortOrder.Name) {
                c = leftSite.getName().compareTo(rightSite.getName());
            } else {
                // When only one distance is zero, the sites are ordered by distance, so the zero
                // one comes first.
                if (leftSite.getDistance() == 0.0f &&
                        rightSite.getDistance() == 0.0f) {
                    c = leftSite.getName().compareToIgnoreCase(rightSite.getName());
                } else {
                    // Unequal distances put the nearest first. Equal non-zero distances compare as
                    // 0, so those sites keep their existing order, since Collections.sort is
                    // stable.
                    if (leftSite.getDistance() < rightSite.getDistance()) {
                        c = -1;
                    } else if (leftSite.getDistance() > rightSite.getDistance()) {
                        c = 1;
                    } else {
                        c = 0;
                    }
                }
            }
            return c;
        }
    }

}
