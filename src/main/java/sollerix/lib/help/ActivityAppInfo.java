/*
 * Shows the app name and version above the downloaded area guide in a WebView, and turns links in
 * that text into in-app navigation. The static helpers build the paths of the downloaded help and
 * info files for a language taken by index from DownloadDialog's server languages, and readText
 * reads those files. onCreate uses them to show the guide in one language, falling back to the
 * other, and openLink decides what each tapped link opens.
 */
package sollerix.lib.help;

import sollerix.lib.AppBase;
import sollerix.lib.AppInfo;
import sollerix.lib.BaseActivity;
import sollerix.lib.R;
import sollerix.lib.activities.ActivityLinkPoi;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.database.HtmlPoi;
import sollerix.lib.download.DownloadDialog;
import sollerix.lib.files.Storage;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.utils.FileUtils;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.util.Locale;

/**
 * The app info screen: name and version over the area guide that the data download brings (the
 * same text the POI list is read from). Also finds the downloaded help and info files, one per
 * language: English, or local: the region's language (Greek), or the device's when it is another
 * supported one.
 */
public class ActivityAppInfo extends BaseActivity {

    private static String getLanguage(boolean local) {
        // Index 0 is the English server language and index 1 the local one.
        return DownloadDialog.getServerLanguages()[local ? 1 : 0];
    }

    public static File getHelpFile(Context context, boolean local) {
        // Help files are in the download folder and are named user_manual_, then the language
        // code, then .dat.
        return new File(Storage.getDownloadPath(), "user_manual_" + getLanguage(local) + ".dat");
    }

    public static File getPoisFile(Context context, boolean local) {
        // Info files are in the data folder and are named by the app id, the info_size string and
        // the language, joined by underscores.
        String name = AppBase.getAppId() + "_" + context.getString(R.string.info_size) + "_" + getLanguage(local) + ".dat";
        return new File(Storage.getDataDirectory(), name);
    }

    /**
     * The file's text (UTF-8), or "" when it cannot be read.
     */
    public static String readText(File file) {
        byte[] data = FileUtils.readBytes(file);
        try {
            // A null result from readBytes gives "", as does any decoding error, so callers only
            // need to test the length.
            return data == null ? "" : new String(data, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    protected boolean shouldHandleBack() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.app_name);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        AppInfo info = AppBase.getConfig();
        // the text in the device's language, else the other one
        boolean local = !getLanguage(false).equals(Locale.getDefault().getLanguage());
        String text = readText(getPoisFile(this, local));
        if (text.length() == 0) {
            text = readText(getPoisFile(this, !local));
        }
        // The name and version are HTML-escaped, but the guide text is inserted as HTML without
        // escaping.
        String html = "<h3>" + TextUtils.htmlEncode(info.getAppName()) + "</h3><p>"
                + TextUtils.htmlEncode(String.valueOf(info.getVersionName())) + "</p>" + text;

        WebView webView = (WebView) findViewById(R.id.webViewHelp);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                openLink(url);
                // Returning true keeps the WebView from loading any link itself, so links with a
                // scheme openLink does not handle do nothing.
                return true;
            }
        });
        // With no base URL, the page is loaded from the string alone.
        webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
        webView.setVisibility(View.VISIBLE);
        // The wait frame is hidden once the page has been handed to the WebView.
        findViewById(R.id.frameWait).setVisibility(View.GONE);
    }

    private void openLink(String url) {
        if (url.startsWith("poi://")) {
            Intent intent = new Intent(this, ActivityMap.class);
            intent.putExtra("ADVENTURES_POI_STRING", new Poi(url.substring(6)).toPoiString());
            startActivity(intent);
        } else if (url.startsWith("poitext://")) {
            String id = url.substring(10);
            if (id.endsWith("/")) {
                id = id.substring(0, id.length() - 1);
            }
            HtmlPoi poi = HtmlPoi.parse(id);
            if (poi != null && poi.hasDisplayName()) {
                Intent intent = new Intent(this, ActivityLinkPoi.class);
                intent.putExtra("poi_id", poi.getPoiId());
                intent.putExtra("args_lat", poi.getLatitude());
                intent.putExtra("args_lng", poi.getLongitude());
                startActivity(intent);
            }
        } else if (url.startsWith("http://") || url.startsWith("https://")) {
            try {
                // A failure to start a viewer is caught, so a tap on a device without a browser
                // does nothing.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (Exception e) {
                // no browser
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            return finishActivity();
        }
        return super.onOptionsItemSelected(item);
    }
}
