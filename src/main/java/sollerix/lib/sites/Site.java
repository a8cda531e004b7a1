/*
 * Holds one point of interest with Greek and English variants of most text fields, reads it from
 * and writes it to the sites table, and works out bearing and distance from a TrackPoint. Text
 * arrives in three ways: as database columns through readCursor, as '$'-separated Gr$En pairs
 * through setters such as setName and setAddress, and as '#'-separated name=value extras through
 * parseExtras. Bilingual getters pass both variants to resolve from ValueResolver. Coordinate
 * getters read a lazily built TrackPoint rather than the raw fields, and save writes the values
 * from those getters. Icons come from the theme entry matching subType, with a bitmap cache used
 * for most view sizes.
 */
package sollerix.lib.sites;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.ValueResolver;
import sollerix.lib.database.DatabaseManager;
import sollerix.lib.maps.layers.SvgBitmap;
import sollerix.lib.theme2.ThemeEntry;
import sollerix.lib.theme2.ThemeList;
import sollerix.lib.tracking.TrackPoint;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import java.io.ByteArrayInputStream;

public class Site extends ValueResolver {
    /**
     * Shared by every Site; setXmlType replaces it from a string, falling back to Normal.
     */
    public static SiteXmlType xmlType = SiteXmlType.Normal;
    /**
     * Theme id used for the icon and the category; setPoiType can also set it from the number
     * after '_' in the POI type.
     */
    public int subType;
    private long dbId;
    /**
     * Row id in the sites table, set by readCursor and by a successful insert in save.
     */
    private long rowId;
    /**
     * Set directly by readCursor or built from the raw fields by ensureTrackPoint; getLatitude and
     * getLongitude read this, not the raw fields.
     */
    private TrackPoint trackPoint;
    private Long regionId;
    private int elevation;
    private int level;
    private String nameGr = "";
    private String nameEn = "";
    private String regionGr = "";
    private String regionEn = "";
    private String titleGr = "";
    private String titleEn = "";
    private String descGr = "";
    private String descEn = "";
    private String pageGr;
    private String pageEn;
    /**
     * Split from a '#'-separated string by setPhotos and joined back with '#' by joinPhotos.
     */
    private String[] photos = new String[0];
    private String urlGr = "";
    private String urlEn = "";
    private String htmlGr = "";
    private String htmlEn = "";
    private String terrainGr = "";
    private String terrainEn = "";
    private String infoGr = "";
    private String infoEn = "";
    private String accessGr;
    private String accessEn;
    private String addressGr = "";
    private String addressEn = "";
    private String telGr = "";
    private String telEn = "";
    private String townGr = "";
    private String townEn = "";
    private String type = "";
    private String firm = "";
    /**
     * Written only by updateDistanceFrom, so it stays 0 until a track point exists.
     */
    private float bearing;
    private float distance;
    private double longitude;
    private double latitude;
    private String poiType = "";
    private String extra = "";
    private boolean favorite;

    public static SiteXmlType getXmlType() {
        return xmlType;
    }

    public static void setXmlType(String p_value) {
        xmlType = SiteXmlType.find(p_value);
    }

    /**
     * Loads the row with this _id into a Site made by AppBase.createDefaultSite. Returns null when
     * no default site or no database is available. If no row matches, the default site is returned
     * unfilled rather than null.
     */
    public static Site findById(long p_rowId) {
        Site site = null;
        Site holder = AppBase.getInstance().createDefaultSite();

        if (holder != null) {
            SQLiteDatabase db = DatabaseManager.getSitesWritable();

            if (db != null) {
                Cursor cursor = db.rawQuery("select * from sites where _id = " + p_rowId, null);
                if (cursor.moveToFirst()) {
                    holder.readCursor(cursor);
                }
                cursor.close();
                db.close();
                site = holder;
            }
        }
        return site;
    }

    /**
     * A null or empty value is ignored, so a blank column keeps the current poiType and subType.
     */
    private void applyPoiType(String p_poi) {
        if (p_poi != null && p_poi.length() != 0) {
            this.setPoiType(p_poi);
        }
    }

    /**
     * An index out of range or text that does not parse gives 0; for example, index 1 of {"1.5"}
     * gives 0.
     */
    private double doubleAt(String[] p_parts, int p_i) {
        double result = 0;

        if (p_i >= 0 && p_i < p_parts.length) {
            try {
                result = Double.parseDouble(p_parts[p_i]);
            } catch (Exception exception) {
            }
        }
        return result;
    }

    /**
     * "X$Y" sets terrainGr to X and terrainEn to Y. Text without '$' changes only the Gr part.
     * "$Y" gives an empty Gr and Y. "$" alone splits to an empty array and changes nothing. The
     * text must not be null.
     */
    private void setTerrain(String p_terrain) {
        String[] parts = p_terrain.split("\\$");

        if (parts.length != 0) {
            terrainGr = parts[0];
            if (parts.length >= 2) {
                terrainEn = parts[1];
            }
        }
    }

    /**
     * Same Gr$En split and edge cases as setTerrain.
     */
    private void setInfo(String p_info) {
        String[] parts = p_info.split("\\$");

        if (parts.length != 0) {
            infoGr = parts[0];
            if (parts.length >= 2) {
                infoEn = parts[1];
            }
        }
    }

    /**
     * Same Gr$En split and edge cases as setTerrain.
     */
    private void setAccess(String p_access) {
        String[] parts = p_access.split("\\$");

        if (parts.length != 0) {
            accessGr = parts[0];
            if (parts.length >= 2) {
                accessEn = parts[1];
            }
        }
    }

    /**
     * Null, empty or non-numeric text gives 0; for example, "12" gives 12 and "1.5" gives 0.
     */
    private int parseIntOrZero(String p_value) {
        int val = 0;

        if (!TextUtils.isEmpty(p_value)) {
            try {
                val = Integer.parseInt(p_value);
            } catch (Exception exception) {
            }
        }
        return val;
    }

    /**
     * {"p1", "p2"} becomes "p1#p2", the form setPhotos splits back. An empty array gives an empty
     * string.
     */
    private String joinPhotos() {
        String s = "";

        if (photos == null) {
            return s;
        }

        for (String ph : photos) {
            if (s.length() > 0) {
                s += "#";
            }
            s += ph;
        }
        return s;
    }

    /**
     * Long counterpart of parseIntOrZero, also 0 on null, empty or bad text.
     */
    private long parseLongOrZero(String p_value) {
        long val = 0L;

        if (!TextUtils.isEmpty(p_value)) {
            try {
                val = Long.parseLong(p_value);
            } catch (Exception exception) {
            }
        }
        return val;
    }

    /**
     * Built lazily and never rebuilt, so later coordinate setters do not move an existing point. A
     * latitude or longitude of exactly 0 means no point is made. The sites XML gives x (longitude)
     * first, which the parsers store in the latitude field, so the two fields are swapped back
     * here.
     */
    private void ensureTrackPoint() {
        if (trackPoint == null && latitude != 0 && longitude != 0) {
            trackPoint = new TrackPoint(longitude, latitude);
        }
    }

    /**
     * Same bounds rule as doubleAt, parsing with parseIntOrZero.
     */
    private int intAt(String[] p_parts, int p_i) {
        return p_i >= 0 && p_i < p_parts.length ? parseIntOrZero(p_parts[p_i]) : 0;
    }

    /**
     * The SiteButton size goes through loadScaledIcon without the cache, and the result is wrapped
     * by Drawable.createFromStream. Returns null when no theme entry matches subType.
     */
    public Drawable getButtonDrawable() {
        org.oscim.android.canvas.a bmp = getIconForView(SvgBitmap.ViewType.SiteButton);
        return bmp == null ? null : Drawable.createFromStream(new ByteArrayInputStream(bmp.e()), "articleImage");
    }

    // Parses '#'-separated coordinates followed by the elevation
    public void parseLocation(String p_location) {
        // For example, "23.7#37.9#120" (TML x#y, that is longitude#latitude) stores 23.7 in the
        // latitude field, 37.9 in the longitude field and elevation 120; ensureTrackPoint swaps
        // them back. Missing or bad parts become 0, and a 0 coordinate blocks the track point.
        if (!TextUtils.isEmpty(p_location)) {
            String[] parts = p_location.split("#");
            latitude = doubleAt(parts, 0);
            longitude = doubleAt(parts, 1);
            elevation = intAt(parts, 2);
            ensureTrackPoint();
        }
    }

    public float getBearing() {
        return bearing;
    }

    // Parses '#'-separated name=value pairs
    public void parseExtras(String p_extras) {
        // For example, "region=7#tel=X$Y" sets regionId to 7 and both telephone variants. Parts
        // without '=' and unknown names are skipped. Only the first '=' splits, so a value may
        // contain '=' but not '#'. A repeated name overwrites the earlier value.
        if (!TextUtils.isEmpty(p_extras)) {
            String[] parts = p_extras.split("#");
            for (String part : parts) {
                int i = part.indexOf("=");
                if (i >= 0) {
                    String name = part.substring(0, i);
                    String value = part.substring(i + 1);
                    if (name.equals("region")) {
                        regionId = parseLongOrZero(value);
                    } else if (name.equals("address")) {
                        setAddress(value);
                    } else if (name.equals("tel")) {
                        setTel(value);
                    } else if (name.equals("subregion")) {
                        setSubregion(value);
                    } else if (name.equals("town")) {
                        setTown(value);
                    } else if (name.equals("firm")) {
                        setFirm(value);
                    } else if (name.equals("type")) {
                        setType(value);
                    } else if (name.equals("terrain")) {
                        setTerrain(value);
                    } else if (name.equals("info")) {
                        setInfo(value);
                    } else if (name.equals("access")) {
                        setAccess(value);
                    }
                }
            }
        }
    }

    public float getDistance() {
        return distance;
    }

    public String getAddress() {
        return super.resolve(addressGr, addressEn);
    }

    public String getTel() {
        return super.resolve(telGr, telEn);
    }

    public String getTown() {
        return super.resolve(townGr, townEn);
    }

    public org.oscim.android.canvas.a getScaledIcon(float p_scaleFactor) {
        return loadScaledIcon(p_scaleFactor, true);
    }

    /**
     * With p_cache set, any bitmap cached for subType is returned whatever p_scaleFactor is.
     * Otherwise, or on a cache miss, the theme entry's SVG under pois/ is rendered at that scale.
     * Returns null when no theme entry matches. This method does not add the new bitmap to the
     * cache.
     */
    public org.oscim.android.canvas.a loadScaledIcon(float p_scaleFactor, boolean p_cache) {
        org.oscim.android.canvas.a bmp = null;

        if (p_cache) {
            bmp = BitmapCache.findBitmap(subType);
            if (bmp != null) {
                return bmp;
            }
        }

        ThemeEntry th = ThemeList.findById(subType);

        if (th != null) {
            bmp = SvgBitmap.loadScaledBitmap("pois/" + th.getPath(), p_scaleFactor);
        }
        return bmp;
    }

    public org.oscim.android.canvas.a getIconForView(SvgBitmap.ViewType p_type) {
        // Cached bitmaps are keyed by subType alone, so the cache is bypassed for SiteButton to
        // avoid getting a bitmap of another size.
        return loadScaledIcon(SvgBitmap.getViewSize(p_type), p_type != SvgBitmap.ViewType.SiteButton);
    }

    public void setLatitude(double p_latitude) {
        latitude = p_latitude;
    }

    public void setSubType(int p_subType) {
        subType = p_subType;
    }

    /**
     * Builds the track point if it can. With no point, bearing and distance keep their previous
     * values.
     */
    public void updateDistanceFrom(TrackPoint p_source) {
        this.ensureTrackPoint();
        if (trackPoint != null) {
            bearing = p_source.bearingTo(trackPoint);
            distance = p_source.distanceTo(trackPoint);
        }
    }

    /**
     * Each column overwrites its field. lat and lng build the track point directly, leaving the
     * raw latitude and longitude fields untouched. poi_type is applied after sub_type, so a POI
     * type with a '_' suffix overrides the stored sub_type.
     */
    protected void readCursor(Cursor p_cursor) {
        rowId = p_cursor.getLong(p_cursor.getColumnIndex("_id"));
        dbId = p_cursor.getLong(p_cursor.getColumnIndex("dbid"));
        regionId = p_cursor.getLong(p_cursor.getColumnIndex("region_id"));
        this.setSubType(p_cursor.getInt(p_cursor.getColumnIndex("sub_type")));
        this.applyPoiType(p_cursor.getString(p_cursor.getColumnIndex("poi_type")));
        nameGr = p_cursor.getString(p_cursor.getColumnIndex("name_gr"));
        nameEn = p_cursor.getString(p_cursor.getColumnIndex("name_en"));
        regionGr = p_cursor.getString(p_cursor.getColumnIndex("region_gr"));
        regionEn = p_cursor.getString(p_cursor.getColumnIndex("region_en"));
        trackPoint = new TrackPoint(p_cursor.getDouble(p_cursor.getColumnIndex("lat")), p_cursor.getDouble(p_cursor.getColumnIndex("lng")));
        htmlGr = p_cursor.getString(p_cursor.getColumnIndex("html_gr"));
        htmlEn = p_cursor.getString(p_cursor.getColumnIndex("html_en"));
        elevation = p_cursor.getInt(p_cursor.getColumnIndex("elevation"));
        titleGr = p_cursor.getString(p_cursor.getColumnIndex("title_gr"));
        titleEn = p_cursor.getString(p_cursor.getColumnIndex("title_en"));
        descGr = p_cursor.getString(p_cursor.getColumnIndex("desc_gr"));
        descEn = p_cursor.getString(p_cursor.getColumnIndex("desc_en"));
        level = p_cursor.getInt(p_cursor.getColumnIndex("level"));
        pageGr = p_cursor.getString(p_cursor.getColumnIndex("page_gr"));
        pageEn = p_cursor.getString(p_cursor.getColumnIndex("page_en"));
        this.setPhotos(p_cursor.getString(p_cursor.getColumnIndex("photos")));
        urlGr = p_cursor.getString(p_cursor.getColumnIndex("url_gr"));
        urlEn = p_cursor.getString(p_cursor.getColumnIndex("url_en"));
        favorite = p_cursor.getInt(p_cursor.getColumnIndex("favorite")) == 1;
        townGr = p_cursor.getString(p_cursor.getColumnIndex("town_gr"));
        townEn = p_cursor.getString(p_cursor.getColumnIndex("town_en"));
        telGr = p_cursor.getString(p_cursor.getColumnIndex("tel_gr"));
        telEn = p_cursor.getString(p_cursor.getColumnIndex("tel_en"));
        addressGr = p_cursor.getString(p_cursor.getColumnIndex("address_gr"));
        addressEn = p_cursor.getString(p_cursor.getColumnIndex("address_en"));
        firm = p_cursor.getString(p_cursor.getColumnIndex("firm"));
        terrainGr = p_cursor.getString(p_cursor.getColumnIndex("terrain_gr"));
        terrainEn = p_cursor.getString(p_cursor.getColumnIndex("terrain_en"));
        infoGr = p_cursor.getString(p_cursor.getColumnIndex("info_gr"));
        infoEn = p_cursor.getString(p_cursor.getColumnIndex("info_en"));
        accessGr = p_cursor.getString(p_cursor.getColumnIndex("access_gr"));
        accessEn = p_cursor.getString(p_cursor.getColumnIndex("access_en"));
    }

    /**
     * Inserts a new row rather than updating rowId's row, so saving twice gives two rows. lat and
     * lng come from the getters, which build the track point if needed. Does nothing when p_db is
     * null.
     */
    public void save(SQLiteDatabase p_db) {
        if (p_db != null) {
            ContentValues values = new ContentValues();

            values.put("dbid", dbId);
            values.put("region_id", regionId);
            values.put("sub_type", getSubType());
            values.put("poi_type", poiType);
            values.put("name_gr", nameGr);
            values.put("name_en", nameEn);
            values.put("region_gr", regionGr);
            values.put("region_en", regionEn);
            values.put("lat", getLatitude());
            values.put("lng", getLongitude());
            values.put("html_gr", htmlGr);
            values.put("html_en", htmlEn);
            values.put("elevation", elevation);
            values.put("title_gr", titleGr);
            values.put("title_en", titleEn);
            values.put("desc_gr", descGr);
            values.put("desc_en", descEn);
            values.put("level", level);
            values.put("page_gr", pageGr);
            values.put("page_en", pageEn);
            values.put("photos", joinPhotos());
            values.put("url_gr", urlGr);
            values.put("url_en", urlEn);
            values.put("favorite", favorite ? 1 : 0);
            values.put("town_gr", townGr);
            values.put("town_en", townEn);
            values.put("tel_gr", telGr);
            values.put("tel_en", telEn);
            values.put("address_gr", addressGr);
            values.put("address_en", addressEn);
            values.put("firm", firm);
            values.put("terrain_gr", terrainGr);
            values.put("terrain_en", terrainEn);
            values.put("info_gr", infoGr);
            values.put("info_en", infoEn);
            values.put("access_gr", accessGr);
            values.put("access_en", accessEn);
            // Up to five insert attempts, pausing between them
            for (int i = 0; i < 5; i++) {
                try {
                    // rowId changes only on success. After five failures it keeps its old value,
                    // and no error reaches the caller.
                    rowId = p_db.insertOrThrow("sites", null, values);
                    break;
                } catch (Exception x) {
                    try {
                        Thread.sleep(100);
                    } catch (Exception xx) {
                    }
                }
            }
        }
    }

    public void setRegionId(Long p_regionId) {
        regionId = p_regionId;
    }

    public void setFavorite(boolean p_favorite) {
        favorite = p_favorite;
    }

    public int getSubType() {
        return subType;
    }

    /**
     * Uses none of this site's data: builds the catch-all SiteType from the pois/all icon, with a
     * null drawable when that icon cannot be loaded.
     */
    public SiteType createAllEntry(int p_id) {
        Drawable drawable = null;
        org.oscim.android.canvas.a bitmap = SvgBitmap.loadBitmapDrawable("pois/all", SvgBitmap.ViewType.SiteButton);

        if (bitmap != null) {
            drawable = Drawable.createFromStream(new ByteArrayInputStream(bitmap.e()), "articleImage");
        }
        return new SiteType(p_id, R.string.site_all, drawable);
    }

    public void setLongitude(double p_longitude) {
        longitude = p_longitude;
    }

    public void setDbId(long p_dbId) {
        dbId = p_dbId;
    }

    /**
     * Title string resource of the theme entry for subType, or 0 when none matches.
     */
    public int getCategory() {
        ThemeEntry th = ThemeList.findById(subType);
        return th == null ? 0 : th.getTitleRes();
    }

    public void setLevel(int p_level) {
        level = p_level;
    }

    /**
     * "poi_12" sets subType to 12; "poi_x" sets it to 0; a value without '_' leaves subType
     * unchanged. The split happens at the first '_', so "a_b_3" gives 0. Null changes nothing.
     */
    public void setPoiType(String p_poiType) {
        if (p_poiType != null) {
            poiType = p_poiType;
            int i = poiType.indexOf("_");
            if (i >= 0) {
                subType = parseIntOrZero(poiType.substring(i + 1));
            }
        }
    }

    public long getRowId() {
        return rowId;
    }

    public void setElevation(int p_elevation) {
        elevation = p_elevation;
    }

    public void setNameGr(String p_nameGr) {
        nameGr = p_nameGr;
    }

    public long getDbId() {
        return dbId;
    }

    /**
     * Same Gr$En split as setTerrain; null leaves both names unchanged.
     */
    public void setName(String p_value) {
        if (p_value != null) {
            String[] parts = p_value.split("\\$");

            if (parts.length != 0) {
                nameGr = parts[0];
                if (parts.length >= 2) {
                    nameEn = parts[1];
                }
            }
        }
    }

    public Long getRegionId() {
        return regionId;
    }

    public void setNameEn(String p_nameEn) {
        nameEn = p_nameEn;
    }

    public String getName() {
        return super.resolve(nameGr, nameEn);
    }

    /**
     * Null becomes an empty string, which the region part getters turn into an empty array.
     */
    public void setRegionGr(String p_regionGr) {
        regionGr = p_regionGr == null ? "" : p_regionGr;
    }

    public void setRegionEn(String p_regionEn) {
        regionEn = p_regionEn == null ? "" : p_regionEn;
    }

    public boolean isFavorite() {
        return favorite;
    }

    /**
     * Sets the region name variants, not regionId; it uses the same Gr$En split as setTerrain.
     */
    public void setSubregion(String p_value) {
        String[] parts = p_value.split("\\$");

        if (parts.length != 0) {
            regionGr = parts[0];
            if (parts.length >= 2) {
                regionEn = parts[1];
            }
        }
    }

    /**
     * Text shorter than two characters yields an empty array; "A#B" yields {"A", "B"}.
     */
    public String[] getRegionGrParts() {
        return regionGr == null || regionGr.length() < 2 ? new String[0] : regionGr.split("#");
    }

    public void setTitleGr(String p_titleGr) {
        titleGr = p_titleGr;
    }

    public String[] getRegionEnParts() {
        return regionEn == null || regionEn.length() < 2 ? new String[0] : regionEn.split("#");
    }

    public void setTitleEn(String p_titleEn) {
        titleEn = p_titleEn;
    }

    /**
     * Applies the same two-character rule to whichever value resolve returns.
     */
    public String[] getRegionParts() {
        String regionNames = super.resolve(regionGr, regionEn);
        return regionNames == null || regionNames.length() < 2 ? new String[0] : regionNames.split("#");
    }

    /**
     * Returns 0 when no track point exists or can be built from the raw fields.
     */
    public double getLatitude() {
        this.ensureTrackPoint();
        return trackPoint == null ? 0 : trackPoint.getLatitude();
    }

    public void setDescGr(String p_descGr) {
        descGr = p_descGr;
    }

    public double getLongitude() {
        this.ensureTrackPoint();
        return trackPoint == null ? 0 : trackPoint.getLongitude();
    }

    public void setDescEn(String p_descEn) {
        descEn = p_descEn;
    }

    public String getTitleGr() {
        return titleGr;
    }

    public void setFirm(String p_firm) {
        firm = p_firm;
    }

    public String getTitleEn() {
        return titleEn;
    }

    public void setType(String p_type) {
        type = p_type;
    }

    public String getDescGr() {
        return descGr;
    }

    /**
     * Null keeps the previous photos; "" gives a one-element array holding an empty string.
     */
    public void setPhotos(String p_photos) {
        if (p_photos != null) {
            photos = p_photos.split("#");
        }
    }

    public String getDescEn() {
        return descEn;
    }

    public void setHtmlGr(String p_htmlGr) {
        htmlGr = p_htmlGr;
    }

    public String getFirm() {
        return firm;
    }

    public void setHtmlEn(String p_htmlEn) {
        htmlEn = p_htmlEn;
    }

    public String getTerrain() {
        return super.resolve(terrainGr, terrainEn);
    }

    public void setPageGr(String p_pageGr) {
        pageGr = p_pageGr;
    }

    public String getInfo() {
        return super.resolve(infoGr, infoEn);
    }

    public void setPageEn(String p_pageEn) {
        pageEn = p_pageEn;
    }

    public String getAccess() {
        return super.resolve(accessGr, accessEn);
    }

    public void setUrlGr(String p_urlGr) {
        urlGr = p_urlGr;
    }

    public String getType() {
        return type;
    }

    public void setUrlEn(String p_urlEn) {
        urlEn = p_urlEn;
    }

    public void setAddress(String p_value) {
        String[] parts = p_value.split("\\$");

        if (parts.length != 0) {
            addressGr = parts[0];
            if (parts.length >= 2) {
                addressEn = parts[1];
            }
        }
    }

    public String[] getPhotos() {
        return photos;
    }

    public void setTel(String p_value) {
        String[] parts = p_value.split("\\$");

        if (parts.length != 0) {
            telGr = parts[0];
            if (parts.length >= 2) {
                telEn = parts[1];
            }
        }
    }

    /**
     * Same two-character rule as getRegionGrParts.
     */
    public String[] getUrlGrParts() {
        return urlGr == null || urlGr.length() < 2 ? new String[0] : urlGr.split("#");
    }

    public void setTown(String p_value) {
        String[] parts = p_value.split("\\$");

        if (parts.length != 0) {
            townGr = parts[0];
            if (parts.length >= 2) {
                townEn = parts[1];
            }
        }
    }

    public String[] getUrlEnParts() {
        return urlEn == null || urlEn.length() < 2 ? new String[0] : urlEn.split("#");
    }

    /**
     * Goes through the cache at the app's default size, so a bitmap cached earlier for subType at
     * another scale can be returned.
     */
    public Drawable getMarkerDrawable() {
        org.oscim.android.canvas.a bmp = getScaledIcon(AppBase.getInstance().getDefaultSize());
        return bmp == null ? null : Drawable.createFromStream(new ByteArrayInputStream(bmp.e()), "articleImage");
    }

    public void setExtra(String p_extra) {
        extra = p_extra;
    }

    public enum SiteXmlType {
        Normal(0, "normal"), Custom(1, "custom");

        public String value;
        private int code;

        SiteXmlType(int p_code, String p_value) {
            code = p_code;
            value = p_value;
        }

        /**
         * Matching on value ignores case: "CUSTOM" gives Custom, while null or unknown text gives
         * Normal.
         */
        public static SiteXmlType find(String p_value) {
            SiteXmlType type = Normal;

            if (p_value != null) {
                p_value = p_value.toLowerCase();
                for (SiteXmlType t : values()) {
                    if (t.value.equals(p_value)) {
                        type = t;
                        break;
                    }
                }
            }
            return type;
        }
    }
}
