/*
 * Collects HTML point-of-interest entries parsed from two exported files, one English and one
 * local, and merges both language blocks of the same point into a single HtmlPoi. LoadPoisTask
 * runs in the background: it parses the English file, then the local file, and saveAll replaces
 * this app's rows in htmlpois with the merged list. Entries are matched either by a poi id or by
 * exact coordinates.
 */
package sollerix.lib.database;

import sollerix.lib.AppBase;
import sollerix.lib.help.ActivityAppInfo;

import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import java.io.File;
import java.util.ArrayList;

public class PoiList extends ArrayList<HtmlPoi> {
    /**
     * Text that does not parse gives 0.0.
     */
    private double parseValue(String value) {
        double result = 0.0;

        try {
            result = Double.parseDouble(value);
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * Compares doubles exactly and returns the first match, or null when there is none.
     */
    public HtmlPoi findByCoordinates(double latitude, double longitude) {
        HtmlPoi result = null;

        for (HtmlPoi poi : this) {
            if ((poi.getLatitude() == latitude) && (poi.getLongitude() == longitude)) {
                result = poi;
                break;
            }
        }

        return result;
    }

    public HtmlPoi findById(String id) {
        HtmlPoi result = null;

        for (HtmlPoi poi : this) {
            if (poi.getPoiId().equals(id)) {
                result = poi;
                break;
            }
        }

        return result;
    }

    /**
     * The header is either an id or "lon/lat". A match by id has its coordinates set to zero, a
     * match by coordinates has its id cleared, and a header that matches nothing appends a new
     * entry. The html goes into the local or English slot, so calling this once per language fills
     * both halves of one entry; for example "23.7/37.9" passed first for English and then for
     * local updates the same HtmlPoi.
     */
    public void addEntry(String header, String html, boolean isLocal) {
        String id = header;
        double longitude = 0.0;
        double latitude = 0.0;
        HtmlPoi poi = null;

        if (header == null) {
            return;
        }

        if (header.split("/").length < 1) {
            return;
        }

        if (header.split("/").length == 1) {
            id = header;
            poi = findById(id);
            if (poi != null) {
                poi.setLatitude(0.0);
                poi.setLongitude(0.0);
            }
        } else {
            longitude = parseValue(header.split("/")[0]);
            latitude = parseValue(header.split("/")[1]);
            id = "";

            poi = findByCoordinates(latitude, longitude);
            if (poi != null) {
                poi.setPoiId(id);
            }
        }

        if (poi == null) {
            poi = new HtmlPoi();
            poi.setLatitude(latitude);
            poi.setLongitude(longitude);
            poi.setPoiId(id);
            super.add(poi);
        }

        if (isLocal) {
            poi.setNameLocal(html);
        } else {
            poi.setNameEn(html);
        }
    }

    /**
     * Finds blocks that run from '<div id="start_ID"' up to '<br id="end_ID'; 15 is the length of
     * '<div id="start_'. The html slice starts at the div and stops before the end marker, and
     * data is cut at that marker so the next search starts there. Parsing stops at the first
     * incomplete block.
     */
    public void parseBlocks(String data, boolean isLocal) {
        int start;
        int end;
        String html= "";
        String id;

        while (true) {
            start = data.indexOf("<div id=\"start_");
            if (start < 0) {
                break;
            }
            end = data.indexOf("\"", start + 15);
            if (end < 0) {
                break;
            }
            id = data.substring(start + 15, end);
            end = data.indexOf("<br id=\"end_" + id, start + 15);
            if (end < 0) {
                break;
            }

            html = data.substring(start, end);
            data = data.substring(end);

            if (id.length() == 0) {
                int pos = html.indexOf("<a href=\"poi://");
                if (pos > 0) {
                    pos += "<a href=\"poi://".length();
                    int right = html.indexOf("\"",pos);
                    id = html.substring(pos, right);
                }
            }

            addEntry(id, html, isLocal);
        }
    }

    /**
     * Deletes every htmlpois row with this app's id before saving, so the table ends up holding
     * exactly this list. Entries built here have row id 0, so each one is inserted as a new row.
     */
    public void saveAll() {
        SQLiteDatabase db;

        db = DatabaseManager.getMainWritable();
        db.execSQL("delete from htmlpois where app_id = '" + AppBase.getAppId() + "'");

        for (HtmlPoi poi : this) {
            poi.save(db);
        }

        db.close();
    }

    /**
     * Returns at once, while parsing and saving run on an AsyncTask background thread.
     */
    public static void loadAll() {
        new LoadPoisTask().execute();
    }

    private static class LoadPoisTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... args) {
            return loadPois(args);
        }

        protected Void loadPois(Void... args) {
            PoiList placeList;
            File pointsFile;

            placeList = new PoiList();

            // The English file (isLocal false) is parsed first and the local one second, so a
            // point found in both files gets both halves. A file that is absent is skipped.
            pointsFile = ActivityAppInfo.getPoisFile(AppBase.getAppContext(), false);
            if ((pointsFile != null) && pointsFile.exists()) {
                placeList.parseBlocks(ActivityAppInfo.readText(pointsFile), false);
            }

            pointsFile = ActivityAppInfo.getPoisFile(AppBase.getAppContext(), true);
            if ((pointsFile != null) && pointsFile.exists()) {
                placeList.parseBlocks(ActivityAppInfo.readText(pointsFile), true);
            }

            placeList.saveAll();

            return null;
        }
    }
}
