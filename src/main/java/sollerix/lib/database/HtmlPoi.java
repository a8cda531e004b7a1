/*
 * Represents a point of interest whose display text is two HTML blocks, one in the local language
 * and one in English, stored in the htmlpois table and keyed either by a poi id or by an exact
 * lat/lon pair. Instances start out blank, are built from a Site whose fields are rendered into
 * HTML, or are loaded from the main database. buildHtml assembles a title, a labelled description
 * or the region path, inline base64 PNG photos, body text and links. save inserts or updates by
 * row id, and getDisplayName picks the block that matches the device language.
 */
package sollerix.lib.database;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.utils.FileUtils;
import sollerix.lib.files.Storage;
import sollerix.lib.sites.Site;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Locale;

public class HtmlPoi {
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    private double latitude;
    private double longitude;

    private String nameLocal;
    private String nameEn;
    private String poiId = "";
    private long rowId;

    private String siteName = "";
    private String notes = "";
    private String warning;
    private String seasonal;
    private String headline;
    private String openingHours;
    private String restriction;
    private String access;
    private String terrain;

    /**
     * Blank entry with zero coordinates, empty names and row id 0, so a later save inserts a new
     * row.
     */
    public HtmlPoi() {
        init(0, 0, "", "", 0, "");
    }

    /**
     * The Site fields map to different names: address becomes notes, tel becomes warning, town
     * becomes seasonal, firm becomes headline, type becomes openingHours and info becomes
     * restriction. These fields feed buildDescription, poiId stays empty, and rowId takes the
     * site's database id.
     */
    public HtmlPoi(Site site) {
        this.rowId = site.getDbId();
        this.siteName = site.getName();
        this.latitude = site.getLatitude();
        this.longitude = site.getLongitude();
        this.notes = site.getAddress();
        this.warning = site.getTel();
        this.seasonal = site.getTown();
        this.headline = site.getFirm();
        this.openingHours = site.getType();
        this.restriction = site.getInfo();
        this.access = site.getAccess();
        this.terrain = site.getTerrain();

        String[] photos = site.getPhotos();

        // Both language blocks share the photos and the labelled description; only the region,
        // title, body text and links differ per language.
        nameEn = buildHtml(site.getRegionEnParts(), site.getTitleEn(), site.getDescEn(), site.getUrlEnParts(), photos);
        nameLocal = buildHtml(site.getRegionGrParts(), site.getTitleGr(), site.getDescGr(), site.getUrlGrParts(), photos);
    }

    /**
     * Opens the main database, loads the matching row into this object and closes the handle
     * again.
     */
    public HtmlPoi(double latitude, double longitude, String poiId) {
        SQLiteDatabase db;
        db = DatabaseManager.getMainWritable();
        loadFrom(db,latitude, longitude, poiId);
        db.close();
    }

    // Accepts either "lon/lat" or a plain poi id
    public static HtmlPoi parse(String coords) {
        // Text without '/' is used as an id. Otherwise the first part is the longitude and the
        // second the latitude, and a part that does not parse becomes 0.0. Example: "23.7/37.9"
        // gives lat 37.9, lon 23.7 and an empty id.
        if (coords == null) {
            return null;
        }

        if (coords.split("/").length < 1) {
            return null;
        }

        double longitude = 0.0;
        double latitude = 0.0;
        String id;

        if (coords.split("/").length == 1) {
            id = coords.trim();
        } else {
            longitude = parseCoordinate(coords.split("/")[0]);
            latitude = parseCoordinate(coords.split("/")[1]);
            id = "";
        }

        return new HtmlPoi(latitude, longitude, id);
    }

    /**
     * Appends value only when hasText accepts it, putting <br/> after any earlier text. A bold
     * string resource label is added first when resId is non-zero, and the value itself is bolded
     * when isBold is set. Example: an empty s with value "rock" and a label gives "<b>label</b>
     * rock".
     */
    private String appendLabel(String s, String value, boolean isBold, int resId) {
        String prefix;
        String insert;

        if (hasText(value)) {
            prefix = s;

            if (s.length() > 0) {
                prefix += "<br/>";
            }

            insert = "";
            if (resId != 0) {
                insert += "<b>" + AppBase.getInstance().getString(resId) + "</b> ";
            }

            if (isBold) {
                insert += "<b>" + value + "</b>";
            } else {
                insert += value;
            }

            s = prefix + insert;
        }

        return s;
    }

    /**
     * The order of these calls fixes the order of the lines. The headline comes first in bold, and
     * only terrain, opening hours and access carry a label.
     */
    private String buildDescription() {
        String result = "";

        result = appendLabel(result,headline, true, 0);
        result = appendLabel(result,terrain, false, R.string.label_terrain);
        result = appendLabel(result,openingHours, false, R.string.label_open);
        result = appendLabel(result,access, false, R.string.label_access);
        result = appendLabel(result,restriction, false, 0);
        result = appendLabel(result,notes, false, 0);
        result = appendLabel(result,warning, false, 0);
        result = appendLabel(result,seasonal, false, 0);

        return result;
    }

    private String buildHtml(String[] region, String title, String desc, String[] urls, String[] photos) {
        StringBuilder html = new StringBuilder();

        if ((title != null) && (title.length() > 0)) {
            html.append("<p><h2>" + title + "</h2></p>");
        }

        String text = buildDescription();
        if (text.length() > 0) {
            html.append("<p>" + text + "</p>");
        } else {
            // Region parts are only shown when the labelled description is empty, and they are
            // joined in reverse. Example: {"A","B","C"} gives "C, B, A".
            if ((region != null) && (region.length > 0)) {
                text = "";
                for (int i = region.length - 1; i > -1; i--) {
                    if (text.length() > 0) {
                        text += ", ";
                    }
                    text += region[i];
                }

                html.append("<p><b>" + text + "</b></p>");
            }
        }

        if ((photos != null) && (photos.length > 0)) {
            html.append("<p>");
            File file;
            int added = 0;

            for (String name : photos) {
                file = Storage.getFile(name);
                if (file.isFile()) {
                    byte[] data = FileUtils.readBytes(file);
                    // An existing file that is empty or cannot be read ends the whole build, and
                    // the method returns null.
                    if ((data == null) || (data.length == 0)) {
                        return null;
                    } else {
                        Bitmap image = BitmapFactory.decodeByteArray(data, 0, data.length);
                        if (image == null) {
                            continue;
                        }
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        image.compress(Bitmap.CompressFormat.PNG, 100, baos);
                        data = baos.toByteArray();
                        if (added > 0) {
                            html.append("<br/><br/>");
                        }
                        added++;
                        html.append("<a href=\"photo://" + name + "\">");
                        html.append("<img src=\"data:image/png;base64,");
                        html.append(Base64.encodeToString(data, Base64.NO_WRAP));
                        html.append("\" style=\"max-width:95%\"/></a>");
                    }
                }
            }
            html.append("</p>");
        }

        if ((desc != null) && (desc.length() > 0)) {
            html.append("<p>" + desc + "</p>");
        }

        // Each URL becomes a link whose text is the URL itself, one per line.
        if ((urls != null) && (urls.length > 0)) {
            String links = "";
            for (int i = 0; i < urls.length; i++) {
                if (links.length() > 0) {
                    links += "<br/>";
                }
                links += "<a href=\"" + urls[i] + "\">" + urls[i] + "</a>";
            }
            html.append("<p>" + links + "</p>");
        }

        return html.toString();
    }

    /**
     * Null names and a null id are stored as empty strings.
     */
    private void init(double latitude, double longitude, String nameLocal, String nameEn, long rowId, String poiId) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.rowId = rowId;

        this.nameLocal = (nameLocal == null) ? "" : nameLocal;
        this.nameEn = (nameEn == null) ? "" : nameEn;
        this.poiId = (poiId == null) ? "" : poiId;
    }

    /**
     * A non-empty id is matched through a bound parameter. Otherwise the exact lat/lon pair is
     * matched, and if either coordinate is 0 the method returns at once with only poiId set. When
     * no row matches, the object is reset to the given coordinates with empty names and row id 0,
     * so a later save inserts a new row.
     */
    private void loadFrom(SQLiteDatabase db, double latitude, double longitude, String id) {
        String query;
        String[] args = null;
        Cursor cursor;

        poiId = id;

        if (id != null) {
            if (id.length() != 0) {
                query = "select * from htmlpois where poi_id = ?";
                args = new String[] { id };
            } else {
                if ((latitude == 0) || (longitude == 0)) {
                    return;
                }

                query = "select * from htmlpois where lat = " + Double.toString(latitude) + " and lon = " + Double.toString(longitude);
            }
        } else {
            if ((latitude == 0) || (longitude == 0)) {
                return;
            }

            query = "select * from htmlpois where lat = " + Double.toString(latitude) + " and lon = " + Double.toString(longitude);
        }

        cursor = db.rawQuery(query, args);

        if (cursor.moveToFirst()) {
            readFromCursor(cursor);
        } else {
            init(latitude, longitude, "", "", 0, id);
        }

        cursor.close();
    }

    private static double parseCoordinate(String text) {
        double result = 0.0;

        try {
            result = Double.parseDouble(text);
        } catch (Exception e) {

        }
        
        return result;
    }

    /**
     * Values shorter than two characters count as empty, so a one-character field is never shown.
     */
    private boolean hasText(String value) {
        return (value != null) && (value.length() >= 2);
    }

    public String getPoiId() {
        return poiId;
    }

    /**
     * Expects the htmlpois columns lat, lon, name_local, name_en, _id and poi_id in the cursor's
     * current row.
     */
    public void readFromCursor(Cursor cursor) {
         this.init(cursor.getDouble(cursor.getColumnIndex("lat")),
            cursor.getDouble(cursor.getColumnIndex("lon")),

            cursor.getString(cursor.getColumnIndex("name_local")),
            cursor.getString(cursor.getColumnIndex("name_en")),
            cursor.getLong(cursor.getColumnIndex("_id")),
            cursor.getString(cursor.getColumnIndex("poi_id"))
        );
    }

    /**
     * Row id 0 means the entry is not stored yet: it is inserted and the returned id is kept, so
     * the next save updates that row. app_id ties the row to this app, and PoiList.saveAll deletes
     * by that value.
     */
    public void save(SQLiteDatabase db) {
        ContentValues values;

        values = new ContentValues();

        values.put("lat", latitude);
        values.put("lon", longitude);
        values.put("name_local", nameLocal);
        values.put("name_en", nameEn);
        values.put("poi_id", poiId);
        values.put("app_id", AppBase.getAppId());

        if (rowId == 0) {
            rowId = db.insert("htmlpois",null, values);
        } else {
            db.update("htmlpois", values,"_id=" + rowId,null);
        }
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setPoiId(String poiId) {
        this.poiId = poiId;
    }

    /**
     * True when the block chosen by getDisplayName is non-empty.
     */
    public boolean hasDisplayName() {
        String name = getDisplayName();
        boolean result;

        result = (name != null) && (name.length() != 0);

        return result;
    }

    /**
     * Devices whose language is English prefer the English block, and every other language prefers
     * the local one. Each falls back to the other block when the preferred one is empty.
     */
    @SuppressLint("DefaultLocale")
    public String getDisplayName() {
        String name;

        if (Locale.getDefault().getLanguage().toLowerCase().equals("en")) {
            name = nameEn;
            if ((name == null) || (name.length() == 0)) {
                name = nameLocal;
            }
        } else {
            name = nameLocal;
            if ((name == null) || (name.length() == 0)) {
                name = nameEn;
            }
        }

        return name;
    }

    public void setNameLocal(String nameLocal) {
        this.nameLocal = (nameLocal == null) ? "" : nameLocal;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setNameEn(String nameEn) {
        this.nameEn = (nameEn == null) ? "" : nameEn;
    }

    public double getLongitude() {
        return longitude;
    }
}
