/*
 * Models a region with Greek and English names, a database row id, an icon and its own list of
 * sites. A region is built either empty or from a regions cursor. save writes the region row and
 * then each of its sites to the same database.
 */
package sollerix.lib.sites;

import sollerix.lib.ValueResolver;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;

public class Region extends ValueResolver {

    /**
     * Name of region in Greek
     */
    private String nameGr;

    /**
     * Name of region in English
     */
    private String nameEn;

    /**
     * List of all sites in this region
     */
    private SiteList sites = new SiteList();

    /**
     * The region's database row id
     */
    private long dbId;

    /**
     * An icon to display the region
     */
    private Drawable icon;

    public Region() {
    }

    /**
     * Reads only the id and the two names; the site list starts empty and is filled by Regions
     * after it reads the sites table.
     */
    public Region(Cursor cursor) {
        dbId = cursor.getLong(cursor.getColumnIndex("dbid"));
        nameGr = cursor.getString(cursor.getColumnIndex("name_gr"));
        nameEn = cursor.getString(cursor.getColumnIndex("name_en"));
    }

    public long getDbId() {
        return dbId;
    }

    public void setDbId(long dbId) {
        this.dbId = dbId;
    }

    public void save(SQLiteDatabase database) {
        // A null database skips both the region row and its sites.
        if (database == null) return;

        ContentValues cv = new ContentValues();
        cv.put("dbid", this.dbId);
        cv.put("name_gr", this.nameGr);
        cv.put("name_en", this.nameEn);
        cv.put("region_gr", 0);

        // try the insert up to five times, pausing between attempts
        for (int i = 0; i < 5; ++i) {
            try {
                database.insertOrThrow("regions", null, cv);
                break;
            } catch (Exception e1) {
                try {
                    Thread.sleep(100);
                } catch (Exception e2) { }
            }
        }

        // Sites are saved even when every insert attempt failed, because a failure only ends the
        // retry loop.
        for (Site site : this.sites) {
            site.save(database);
        }
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    /**
     * Picks between the Greek and the English name through the inherited ValueResolver.resolve.
     */
    public String getName() {
        return super.resolve(this.nameGr, this.nameEn);
    }

    public void setNameGr(String nameGr) {
        this.nameGr = nameGr;
    }

    public SiteList getSites() {
        return sites;
    }

    public void setNameEn(String nameEn) {
        this.nameEn = nameEn;
    }

    public Drawable getIcon() {
        return this.icon;
    }

}
