/*
 * A point of interest filled from JSON under the JsonField keys, from a pois row, or by looking
 * one up by row id, exact coordinates or a text. Each lookup goes through find, which on a hit
 * overwrites the fields from the first matching row and sets id and favorite. On a miss, id stays
 * 0 and the point is a bare position. toPoiString and the String constructor read and write the
 * same text form. save inserts a row and keeps the new row id.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.database.DatabaseManager;
import sollerix.lib.db.base.JsonField;
import sollerix.lib.db.base.RecordBase;
import sollerix.lib.files.Storage;
import sollerix.lib.tracking.TrackPoint;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import java.io.File;
import java.util.Set;

import org.json.JSONObject;

/**
 * A point of interest: a row of the pois table, filled from the downloaded file, or a bare
 * position (id 0) when no stored point matches.
 */
public class Poi extends RecordBase {
    @JsonField(name = "tn_id")
    private String externalId;
    @JsonField(name = "app_id")
    private String appId;
    @JsonField(name = "poi_type")
    private String poiType;
    @JsonField(name = "name_gr")
    private String nameGr;
    @JsonField(name = "name_gr_cap")
    private String labelGr;
    @JsonField(name = "name_en")
    private String nameEn;
    @JsonField(name = "name_en_cap")
    private String labelEn;
    @JsonField(name = "name_fr")
    private String nameFr;
    @JsonField(name = "name_fr_fap")
    private String labelFr;
    @JsonField(name = "name_de")
    private String nameDe;
    @JsonField(name = "name_de_fap")
    private String labelDe;
    @JsonField(name = "lat")
    private double latitude;
    @JsonField(name = "lon")
    private double longitude;
    @JsonField(name = "level")
    private int level;
    @JsonField(name = "hasinfo")
    private int hasInfo;
    @JsonField(name = "group_id")
    private String groupId;
    @JsonField(name = "app_type")
    private int appType;
    @JsonField(name = "area")
    private String area;
    @JsonField(name = "is_sign")
    private int isSign;

    private long id;
    /**
     * The default marker icon, replaced only through createPoi.
     */
    private int iconRes = R.drawable.ic_poi_marker;
    private boolean favorite;
    /**
     * 0 means unset, and getZoomLevel then falls back to the stored level.
     */
    private int zoom;
    private float distance;
    private float bearing;

    /**
     * Package-private. id stays 0 until save stores the point.
     */
    Poi(JSONObject json) {
        load(json);
    }

    private Poi() {
    }

    /**
     * A point that is not stored, with its own name and marker icon.
     */
    public static Poi createPoi(String name, double latitude, double longitude, int iconRes) {
        // id stays 0 and only the two name fields used here are set, so the point counts as not
        // stored.
        Poi poi = new Poi();
        poi.nameGr = name;
        poi.nameEn = name;
        poi.latitude = latitude;
        poi.longitude = longitude;
        poi.iconRes = iconRes;
        return poi;
    }

    public Poi(Cursor cursor) {
        readCursor(cursor);
    }

    public Poi(long id) {
        find("_id = ?", Long.toString(id));
    }

    /**
     * The stored point at exactly these coordinates, else a bare position.
     */
    public Poi(double latitude, double longitude) {
        // Set first so the coordinates remain when no row matches. A hit replaces them with the
        // row's values.
        this.latitude = latitude;
        this.longitude = longitude;
        // The match compares the text form of each double, so it hits only on exactly equal
        // values.
        find("lat = ? and lon = ?", Double.toString(latitude), Double.toString(longitude));
    }

    /**
     * Reads toPoiString's form: "lon/lat" or "lon/lat/zoom" for a position, otherwise an
     * external id.
     */
    public Poi(String text) {
        String value = sanitize(text);
        // For example, "23.7/37.9/15" gives longitude 23.7, latitude 37.9 and zoom 15. A single
        // part such as "abc" becomes an external id. Empty text leaves a bare point at 0, 0.
        String[] parts = value.split("/");
        if (parts.length >= 2) {
            // Parts that fail to parse become 0.0.
            longitude = parseDouble(parts[0]);
            latitude = parseDouble(parts[1]);
            find("lat = ? and lon = ?", Double.toString(latitude), Double.toString(longitude));
            if (parts.length > 2) {
                // The zoom is parsed as a double and truncated, so "15.8" gives 15.
                zoom = (int) parseDouble(parts[2]);
            }
        } else if (value.length() != 0) {
            externalId = value;
            find("tn_id = ?", value);
        }
    }

    /**
     * Any parse failure gives 0.0 rather than an exception.
     */
    private static double parseDouble(String text) {
        try {
            return Double.parseDouble(text.trim());
        } catch (Exception e) {
            return 0.0;
        }
    }

    private void find(String where, String... args) {
        SQLiteDatabase db = DatabaseManager.getMainReadable();
        // Without a readable database the fields keep the values set before the call.
        if (db == null) {
            return;
        }
        Cursor cursor = db.rawQuery("select * from pois where " + where, args);
        // Only the first matching row is read.
        if (cursor.moveToFirst()) {
            readCursor(cursor);
        }
        cursor.close();
        db.close();
    }

    private void readCursor(Cursor cursor) {
        // id and favorite carry no JsonField, so they are read from their own columns after the
        // mapped fields.
        RecordColumns.fromCursor(this, cursor);
        id = getLong(cursor, "_id");
        favorite = getBoolean(cursor, "favorite");
    }

    void save(SQLiteDatabase db, Set<String> columns) {
        ContentValues values = RecordColumns.toValues(this, columns);
        // favorite has no JsonField, so it is added to the values by hand.
        values.put("favorite", favorite ? 1 : 0);
        // SQLiteDatabase.insert returns -1 on failure, so id then becomes -1 rather than staying
        // 0.
        id = db.insert("pois", null, values);
    }

    void setAppId(String appId) {
        this.appId = appId;
    }

    @Override
    public void onLoaded() {
    }

    /**
     * The external id when the point is stored, else "lon/lat" with the zoom if one was set.
     */
    public String toPoiString() {
        // For example, an unstored point at longitude 23.7 and latitude 37.9 with zoom 15 gives
        // "23.7/37.9/15", and "23.7/37.9" when zoom is 0.
        if (id != 0 && sanitize(externalId).length() != 0) {
            return externalId;
        }
        String text = Double.toString(longitude) + "/" + Double.toString(latitude);
        return zoom > 0 ? text + "/" + zoom : text;
    }

    public long getId() {
        return id;
    }

    public String getExternalId() {
        return sanitize(externalId);
    }

    public String getName() {
        return resolveForPreference(nameGr, nameEn, nameFr, nameDe);
    }

    /**
     * The short caption drawn beside the map marker.
     */
    public String getLabel() {
        return resolveForPreference(labelGr, labelEn, labelFr, labelDe);
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public boolean hasLocation() {
        // Either coordinate being exactly 0.0 counts as having no location, so a bare default Poi
        // reports false.
        return latitude != 0.0 && longitude != 0.0;
    }

    public TrackPoint getPosition() {
        return new TrackPoint(latitude, longitude);
    }

    public TrackPoint getLocation() {
        return getPosition();
    }

    public void setZoom(int zoom) {
        this.zoom = zoom;
    }

    /**
     * The zoom set for this point, else the stored level.
     */
    public int getZoomLevel() {
        return zoom > 0 ? zoom : level;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public PoiArea getArea() {
        // A new PoiArea is built from the area text on each call.
        return new PoiArea(area);
    }

    /**
     * The point's photo, the stored file named by its external id; null without one.
     */
    public BitmapDrawable getDrawable() {
        String name = getExternalId();
        File file = name.length() == 0 ? null : Storage.getFile(name);
        if (file == null || !file.exists()) {
            return null;
        }
        // decodeFile returns null for a file it cannot decode, and this method then returns null
        // as well.
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        return bitmap == null ? null : new BitmapDrawable(AppBase.getAppContext().getResources(), bitmap);
    }

    public int getIconRes() {
        return iconRes;
    }

    public int getIconResId() {
        return getIconRes();
    }

    public int getTypeIcon() {
        return getIconRes();
    }

    /**
     * Distance and bearing from the given point; a null point leaves them unchanged.
     */
    public void updateDistanceFrom(TrackPoint point) {
        if (point != null) {
            TrackPoint location = getLocation();
            // Both values are measured from the given point toward this one.
            distance = point.distanceTo(location);
            bearing = point.bearingTo(location);
        }
    }

    public float getDistance() {
        return distance;
    }

    public float getBearing() {
        return bearing;
    }
}
