/*
 * Loads every region and site from the sites database into a list of regions, attaching each site
 * to the region whose row id equals its region id. It also keeps a SiteEntryList of site types
 * derived from those sites. refresh must be called again after sites are added or removed, so that
 * the entries stay in step.
 */
package sollerix.lib.sites;

import sollerix.lib.AppBase;
import sollerix.lib.database.DatabaseManager;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class Regions extends ArrayList<Region> {

    private SiteEntryList entries = new SiteEntryList();

    public Regions() {
    }

    public Regions(SQLiteDatabase database) {

        // With no database, both the list and its entries stay empty.
        if (database == null) {
            return;
        }

        Cursor cursor = database.rawQuery("select * from regions", null);
        while (cursor.moveToNext()) {
            super.add(new Region(cursor));
        }
        cursor.close();

        // Regions are read first so that each site can be attached. A site whose region id matches
        // no region is dropped.
        cursor = database.rawQuery("select * from sites", null);
        while (cursor.moveToNext()) {
            Site site = AppBase.getInstance().createDefaultSite();
            site.readCursor(cursor);
            for (Region region : this) {
                if (region.getDbId() == site.getRegionId()) {
                    region.getSites().add(site);
                    break;
                }
            }
        }
        cursor.close();

        this.refresh();

    }

    /**
     * Loads all regions and sites from database.
     * @return List of all regions.
     */
    public static Regions load() {
        // The database is closed here once the constructor has read everything from it.
        SQLiteDatabase database = DatabaseManager.getSitesWritable();
        Regions regions = new Regions(database);
        if (database != null) {
            database.close();
        }
        return regions;
    }

    public Region findById(long id) {
        for (Region r : this) {
            if (r.getDbId() == id) {
                return r;
            }
        }
        return null;
    }

    public SiteEntryList getEntries() {
        return this.entries;
    }

    public void refresh() {
        this.entries.rebuild(this);
    }

}
