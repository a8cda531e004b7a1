/*
 * Shows the first help entry as HTML in a web view and turns taps on custom link schemes into
 * screens of the app. onCreate sets up the action bar and the web view, then starts HelpLoadTask.
 * The task reads the help file on a worker thread and hands the text back to loadHtml on the UI
 * thread, which shows the page and hides the wait frame. The WebViewClient handles every link
 * itself: each known scheme prefix is stripped and passed to its open method, and any other URL
 * goes to ACTION_VIEW.
 */
package sollerix.lib.activities;

import sollerix.lib.BaseActivity;
import sollerix.lib.R;
import sollerix.lib.controls.TnWebView;
import sollerix.lib.utils.FileUtils;
import sollerix.lib.database.DatabaseManager;
import sollerix.lib.database.HtmlPoi;
import sollerix.lib.help.ActivityAppInfo;
import sollerix.lib.help.HelpEntryParser;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.net.WebClient;

import android.app.ActionBar;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;

public class ActivityStartInfo extends BaseActivity {

	private TnWebView webView;

	/**
	 * Keeps the activity it received in doInBackground so that onPostExecute can load the result
	 * into the same activity.
	 */
	private class HelpLoadTask extends AsyncTask<ActivityStartInfo, Void, String> {

		private ActivityStartInfo activity;

		protected String loadInfoText(ActivityStartInfo... params) {

			activity = params[0];

			return activity.disableMenuKey();

		}

		protected void showInfoText(String infoText) {
			activity.loadHtml(infoText);
		}

		// automatically done on worker thread (separate from UI thread)
		protected String doInBackground(ActivityStartInfo... params) {
			return loadInfoText(params);
		}

		protected void onPostExecute(String file_url) {
			showInfoText(file_url);
		}
	}

	/**
	 * The HTML is loaded with no base URL, so relative links are resolved by the WebViewClient
	 * schemes only, and the wait frame is hidden once the page is set.
	 */
	private void loadHtml(final String html) {
		webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
		webView.setVisibility(View.VISIBLE);

		findViewById(R.id.frameWait).setVisibility(View.GONE);

	}

	private void openPage(String name) {

	}

	/**
	 * Opens the map with the poi parsed into a Poi and written back as a poi string, then finishes
	 * this screen.
	 */
	private void openPoi(String poi) {
		Poi poiObj = new Poi(poi);

		Intent intent = new Intent(this, ActivityMap.class);
		intent.putExtra("ADVENTURES_POI_STRING", poiObj.toPoiString());

		startActivity(intent);

		finish();
	}

	/**
	 * Returns empty text when no help file is found. Otherwise it parses the file and returns the
	 * text of entry 0, the first one.
	 */
	private String disableMenuKey() {
		File f = ActivityAppInfo.getHelpFile(this, false);
		if (f == null) {
			return "";
		}

		String result = new HelpEntryParser(ActivityAppInfo.readText(f)).get(0).getText();
		return result;
	}

	private void openAdventure(String adventureUrl) {
		String adv = adventureUrl;
		SQLiteDatabase db = DatabaseManager.getMainWritable();

		Cursor c = db.rawQuery("select * from adventures where web_path like ?", new String[] { "%" + adv });

		// A tn_id of 0 means no row matched, and then nothing opens and this screen stays.
		long adventureId = 0;
		if (c.moveToFirst()) {
			adventureId = c.getLong(c.getColumnIndex("tn_id"));
		}

		c.close();

		db.close();

		if (adventureId != 0) {
			Intent intent = new Intent(this, ActivityAdventureDetails.class);
			intent.putExtra("adventure_id", adventureId);
			startActivity(intent);

			finish();
		}

	}

	private void openPaths() {

	}

	/**
	 * Opens the image viewer only when the resolved path exists as a file, and passes an empty
	 * description.
	 */
	private void openPhoto(String filename) {

		FileUtils file = new FileUtils(filename);
		if (new File(file.getPath()).exists()) {
			Intent intent = new Intent(this, ActivityImageViewer.class);
			intent.putExtra("image_filename", file.getPath());
			intent.putExtra("image_title", file.getTitle());
			intent.putExtra("image_description", "");
			startActivity(intent);
		}
	}

	private void openGif(String filename) {
		String imageTitle = "";

		String temp = filename;
		int pos = temp.indexOf("?");
		if (pos > 0) {
			imageTitle = WebClient.decode(temp.substring(pos + 1));
			temp = temp.substring(0, pos);
		}

		Intent intent = new Intent(this, ActivityImageViewer.class);
		intent.putExtra("image_filename", temp);
		intent.putExtra("image_title", imageTitle);
		intent.putExtra("image_description", "");
		startActivity(intent);
	}

	private void openPoiText(String poi) {

		// One trailing slash is removed before parsing, and nothing opens when parsing fails or
		// the poi has no display name.
		String id = poi;
		if (id.endsWith("/")) {
			id = id.substring(0, id.length() - 1);
		}
		HtmlPoi poiObj = HtmlPoi.parse(id);
		if (poiObj == null || !poiObj.hasDisplayName()) {
			return;
		}

		Intent intent = new Intent(this, ActivityLinkPoi.class);
		intent.putExtra("poi_id", poiObj.getPoiId());

		intent.putExtra("args_lat", poiObj.getLatitude());
		intent.putExtra("args_lng", poiObj.getLongitude());

		startActivity(intent);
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
		actionBar.setTitle(R.string.app_name);

		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);

		webView = (TnWebView) findViewById(R.id.webViewHelp);
		webView.setWebChromeClient(new WebChromeClient());
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				if (url.startsWith("goto://paths/")) {
					openPaths();
				}
				else if (url.startsWith("poi://")) {
					openPoi(url.substring(6));
				}
				else if (url.startsWith("adv://")) {
					openAdventure(url.substring(6));
				}
				else if (url.startsWith("poitext://")) {
					openPoiText(url.substring(10));
				}
				else if (url.startsWith("photo://")) {
					openPhoto(url.substring(8));
				}
				else if (url.startsWith("gif://")) {
					openGif(url);
				}
				else if (url.startsWith("page://")) {
					String name = url.substring(7);

					openPage(name);
				}
				else {
					// A URL with no matching handler raises an exception, which is ignored, so the
					// tap does nothing.
					try {
						Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
						startActivity(intent);
					}
					catch (Exception e) {
					}
				}

				// Always returning true keeps the web view from navigating itself, so the help
				// page stays loaded.
				return true;
			}
		});

		new HelpLoadTask().execute(this);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId() == android.R.id.home) {
			return finishActivity();
		}

		return super.onOptionsItemSelected(item);
	}

}
