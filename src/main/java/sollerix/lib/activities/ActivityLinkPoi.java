/*
 * Shows the details page of a point of interest or site as HTML in a web view, with buttons to
 * show it on the map, list nearby places, pick a route and toggle a favorite. onCreate wires the
 * buttons and a web view client that sends the custom link schemes (photo, poi, gif, panorama) to
 * other screens. It then starts PoiLoadTask, which builds the HTML from the intent extras in the
 * background and passes it to showContent. The poi, poiId and site fields filled during loading
 * are shared by the map, route, nearby and favorite actions, which do nothing while those fields
 * are unset. A favorite change is written to the database and reported to one static listener.
 */
package sollerix.lib.activities;

import sollerix.lib.BaseActivity;
import sollerix.lib.R;
import sollerix.lib.utils.FileUtils;
import sollerix.lib.controls.TnWebView;
import sollerix.lib.database.DatabaseManager;
import sollerix.lib.database.HtmlPoi;
import sollerix.lib.download.AdventureTileDownloadService;
import sollerix.lib.help.HtmlTemplate;
import sollerix.lib.hooks.ActivityHooks;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.net.WebClient;
import sollerix.lib.routing.Route;
import sollerix.lib.routing.RouteSelectionDialog;
import sollerix.lib.sites.Site;
import sollerix.lib.utils.DialogUtils;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

public class ActivityLinkPoi extends BaseActivity implements ActivityHooks.ActivityHookListener, RouteSelectionDialog.Listener {
	/**
	 * Receives either the site row id or the poi id, together with the new favorite state.
	 */
	public interface FavoriteListener {
		public void onFavoriteChanged(long poiId, boolean isFavorite);
	}
	
	private class PoiContent {
		public String title;
		public String html;
	}

	/**
	 * doInBackground runs loadPoiContent off the main thread, and it sets the poi, poiId and site
	 * fields there. onPostExecute then shows the result on the UI thread; a null result leaves the
	 * page empty.
	 */
	private class PoiLoadTask extends AsyncTask {
		private ActivityLinkPoi activity;
		
		public PoiLoadTask(ActivityLinkPoi activity) {
			this.activity = activity;
		}
		
		protected PoiContent loadContent(Intent... params) {
			return activity.loadPoiContent(params[0]);
		}
		
		protected void displayContent(PoiContent content) {
			activity.showContent(content);
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return loadContent((Intent[])params);
		}
		
		@Override
		protected void onPostExecute(Object result) {
			displayContent((PoiContent)result);
		}
	}
	
	private long poiId;
	private Poi poi;
	private Site site;
	private TextView nameView;
	private ImageView favoriteButton;
	/**
	 * Static, so it outlives any single activity instance; set and cleared through the static
	 * methods below.
	 */
	private static FavoriteListener favoriteListener;
	private TnWebView helpWebView;
	private ActionBar actionBar;

	@Override
	public void onSelectionCancelled() {
	}

	@Override
	public void onRouteChosen(final Route route) {
		// A null route means no route could be found for this poi.
		if (route == null) {
			super.showMessageRes(R.string.msg_no_routes);
			return;
		}
		
		// When tiles are already downloaded the map opens at once. Otherwise the user chooses
		// whether to download the tiles first, and both answers end on the map.
		boolean alreadyDownloaded = AdventureTileDownloadService.isDownloaded();
		
		if (alreadyDownloaded) {
			openRouteOnMap(route);
		}
		else {
			View titleView = DialogUtils.createTitleView(super.getLayoutInflater(), R.drawable.ic_launcher, super.getString(R.string.app_name));
			new AlertDialog.Builder(this).setMessage("\n" + super.getString(R.string.msg_download_tiles_from_route) + "\n").
				  setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener() {
				      @Override
					  public void onClick(DialogInterface dialog, int id) {
				    	  prepareRoute(route);
				      }
			      }).setNegativeButton(R.string.label_no, new DialogInterface.OnClickListener() {
				      @Override
					  public void onClick(DialogInterface dialog, int id) {
				    	  openRouteOnMap(route);
				    }
				}).setCustomTitle(titleView).show();
	   }
	}

	@Override
	protected boolean shouldHandleBack() {
		return false;
	}

	/**
	 * Sets the result before finishing so the caller receives it; returning true marks the menu
	 * item as handled.
	 */
	@Override
	protected boolean finishWithResult(int result) {
		super.setResult(result);
		super.finish();
		return true;
	}

	@Override
	public void onHookEvent() {
	}
	
	@Override
	public boolean isHookActive() {
		return false;
	}
	
	@Override
	public void onCloseRequested() {
		super.finish();
	}
	
	protected void openPoiLink(String link) {
		openMap(new Poi(link));
	}

	protected void openPhoto(String link) {
		// Opens the viewer with the path and title that FileUtils derives from the link, and does
		// nothing if that file does not exist.
		FileUtils fileUtils = new FileUtils(link);
		
		if ((new File(fileUtils.getPath())).exists()) {
			Intent intent = new Intent(this, ActivityImageViewer.class);
			intent.putExtra("image_filename", fileUtils.getPath());
			intent.putExtra("image_title", fileUtils.getTitle());
			intent.putExtra("image_description", "");
			super.startActivity(intent);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = super.getIntent();
		super.setContentView(R.layout.activity_poi_info);
		super.overridePendingTransition(R.anim.fore_right, R.anim.fore_left);
		
		actionBar = super.getActionBar();
		// The action bar is hidden, but its item ids are still handled in onMenuItemSelected.
		actionBar.hide();
		
		nameView = (TextView)super.findViewById(R.id.txtName);
		
		super.findViewById(R.id.imgMap).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showOnMap();
			}
		});
		
		super.findViewById(R.id.imgNearMe).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openNearMe();
			}
		});
		
		super.findViewById(R.id.imgNavigation).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openRouteDialog();
			}
		});

		favoriteButton = (ImageView)super.findViewById(R.id.imgFavoritesInner);
		favoriteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleFavorite();
			}
		});
		
		// Without an intent the web view, the loading task and hook registration are all skipped.
		if (intent != null) {
			boolean hideMenu = intent.getBooleanExtra("args_hide_menu", false);
			if (hideMenu) {
				super.findViewById(R.id.frameMenu).setVisibility(View.GONE);
			}
			
			helpWebView = (TnWebView)super.findViewById(R.id.webViewHelp);
			helpWebView.getSettings().setDefaultTextEncodingName("utf-8");
			helpWebView.setWebChromeClient(new WebChromeClient());
	        helpWebView.setWebViewClient(new WebViewClient() {
	            @Override
	            public boolean shouldOverrideUrlLoading(WebView view, String url) {
	            	if (url.startsWith("photo://")) {
	            		openPhoto(url.substring(8));
	            	}
	            	else if (url.startsWith("poi://")) {
	            		openPoiLink(url.substring(6));
	            	}
	            	else if (url.startsWith("gif://")) {
	            		openImage(url);
	            	}
	            	else if (url.startsWith("panorama://")) {
	            		openPanorama(url.substring(11));
	            	}
	            	else {
	            		try {
	            			Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url));
	            			startActivity(intent);
	            		}
	            		catch (Exception exc) {
	            		}
	            	}
	            	
	            	return true;
	            }
	        });
			
	        new PoiLoadTask(this).execute(new Intent[] { intent });
			
	        // Balanced by the unregister call in onDestroy.
	        ActivityHooks.register(this);
		}
	}

	/**
	 * Picks the source in this order: a database id in args_id, then a site in site_id, then an
	 * external poi_id with args_lat and args_lng. It returns null when none of them yields HTML.
	 */
	private PoiContent loadPoiContent(Intent intent) {
		String title = "", html = "";
		
		poiId = intent.getLongExtra("args_id", 0L);
		if (poiId != 0) {
			poi = new Poi(poiId);
			html = (new HtmlPoi(poi.getLatitude(), poi.getLongitude(), poi.getExternalId())).getDisplayName();
		}
		else {
			long siteId = intent.getLongExtra("site_id", 0);
			if (siteId > 0) {
				site = Site.findById(siteId);
				
				HtmlPoi poiData = new HtmlPoi(site);
				title = site.getName();
				html = poiData.getDisplayName();

				double latitude = site.getLatitude();
				double longitude = site.getLongitude();
				
				// A site without its own HTML falls back to a lookup by external id at the site's
				// coordinates.
				if (html == null || html.length() == 0) {
					String externalId = intent.getStringExtra("poi_id");
					html = (new HtmlPoi(latitude, longitude, externalId)).getDisplayName();
					if (externalId != null && externalId.length() > 0) {
						poi = new Poi(externalId);
						poiId = poi.getId();
					}
				}
				else {
					// A site with HTML gets a coordinate-only poi, zoomed to level 14 when shown
					// on the map.
					poi = new Poi(latitude, longitude);
					poi.setZoom(14);
				}
			}
			else {
				String externalId = intent.getStringExtra("poi_id");
				double latitude = intent.getDoubleExtra("args_lat", 0);
				double longitude = intent.getDoubleExtra("args_lng", 0);
				html = (new HtmlPoi(latitude, longitude, externalId)).getDisplayName();
				if (externalId != null && externalId.length() > 0) {
					poi = new Poi(externalId);
					poiId = poi.getId();
				}
			}
		}

		PoiContent content = null;
		if (html != null && html.length() != 0) {
			content = new PoiContent();
			if (title != null && title.length() > 0) {
				content.title = title;
			}
			
			// Splits at the last paragraph. For example "<b>Name</b> <p class=x><a ...>" gives the
			// header "<b>Name</b>" and the caption "<p class=x><a ...>", joined by a rule.
			// position > 0 leaves a paragraph at the very start unsplit. The caption becomes the
			// title that showTitle reads, and a poi link in it is parsed only when no id is known
			// yet.
			int position = html.lastIndexOf("<p ");
			if (position > 0) {
				String header = html.substring(0, position).trim();
				String caption = html.substring(position).trim();
				html = header + "<br/><hr/><br/>" + caption;
				if (poiId == 0) {
					parsePoiLink(caption);
				}
				
				content.title = caption;
			}
			
			String shell = HtmlTemplate.loadTemplate(super.getAssets(), "help_poi.htm");
			content.html = HtmlTemplate.fill(shell, html);
		}
		
		return content;
	}
	
	private void showContent(PoiContent content) {
		if (content != null) {
			showTitle(content.title);
			// A null base URL is used because the page is built entirely from the filled template.
			helpWebView.loadDataWithBaseURL(null, content.html, "text/html", "utf-8", null);
			updateFavoriteIcon();
		}
	}

	private void openImage(String link) {
		String title = "";
		int position = link.indexOf("?");
		if (position > 0) {
			title = WebClient.decode(link.substring(position + 1));
			link = link.substring(0, position);
		}
		
		Intent intent = new Intent(this, ActivityImageViewer.class);
		intent.putExtra("image_filename", link);
		intent.putExtra("image_title", title);
		intent.putExtra("image_description", "");
		super.startActivity(intent);
	}

	private void openPanorama(String link) {
		Intent intent = new Intent(this, ActivityPanorama.class);
		intent.putExtra("image_panorama", link);
		super.startActivity(intent);
	}
	
	private void parsePoiLink(String link) {
		if (link != null) {
			String prefix = "<a href=\"poi://";
			int position = link.indexOf(prefix);
			if (position >= 0) {
				link = link.substring(position + prefix.length());
				position = link.indexOf(">");
				if (position >= 0) {
					link = link.substring(0, position);
					// The link carries the longitude first, then the latitude.
					String[] parts = link.split("/");
					if (parts.length >= 2) {
						double latitude = parseCoordinate(parts[1]);
						double longitude = parseCoordinate(parts[0]);
						poi = new Poi(latitude, longitude);
						// The id is kept only when the coordinate lookup produced one, so a poi
						// found earlier keeps its id.
						if (poi.getId() != 0) {
							poiId = poi.getId();
						}
					}
				}
			}
		}
	}
	
	private double parseCoordinate(String value) {
		try {
			return Double.parseDouble(value);
		}
		catch (Exception e) {
		}
		
		return 0;
	}
	
	private void openMap(Poi poi) {
		if (poi != null) {
			Intent intent = new Intent(this, ActivityMap.class);
			// This screen's own poi uses poiId, which loading may have set. An id of 0 sends the
			// poi as a string instead of an id.
			long id = (poi == this.poi) ? poiId : poi.getId();
			if (id == 0) {
				intent.putExtra("ADVENTURES_POI_STRING", poi.toPoiString());
			}
			else {
				intent.putExtra("ADVENTURES_POI", id);
			}
			
			super.startActivity(intent);
			// Finishes so the map replaces this screen instead of stacking on top of it.
			super.finish();
		}
	}
	
	private void openRouteDialog() {
		if (poi != null) {
			RouteSelectionDialog frmRoutes = new RouteSelectionDialog();
			frmRoutes.setPoi(poi);
			frmRoutes.show(super.getFragmentManager(), "Routes");
		}
	}
	
	private void prepareRoute(Route route) {
		route.downloadTiles(this);
		openRouteOnMap(route);
	}
	
	private void openRouteOnMap(Route route) {
		Intent intent = new Intent(this, ActivityMap.class);
		intent.putExtra("ROUTE_COMMAND", route.getCommand());
		super.startActivity(intent);
		super.finish();
	}
	
	private boolean openNearMe() {
		// Zero coordinates are treated as unknown. It returns true whether or not anything opened,
		// so the menu item counts as handled.
		if (poi != null && poi.getLatitude() != 0 && poi.getLongitude() != 0) {
			Intent intent = new Intent(this, ActivityFavorites.class);
			intent.putExtra("is_near", true);
			intent.putExtra("latitude", poi.getLatitude());
			intent.putExtra("longitude", poi.getLongitude());
			super.startActivity(intent);
		}
		
		return true;
	}
	
	private boolean showOnMap() {
		openMap(poi);
		return true;
	}
	
	private boolean toggleFavorite() {
		// A site takes precedence over a poi. The inverse flag is stored, so a current favorite is
		// written as "0" and reported as false. Each toggle opens a writable database and closes
		// it after the update.
		if (site != null || (poi != null && poiId != 0)) {
			boolean isFavorite;
			if (site != null) {
				isFavorite = site.isFavorite();
			}
			else {
				isFavorite = poi.isFavorite();
			}
	
			long entityId;
			SQLiteDatabase db;
			String sql;
			String favoriteFlag = isFavorite ? "0" : "1";
			if (site != null) {
				entityId = site.getRowId();
				db = DatabaseManager.getSitesWritable();
				sql = "update sites set favorite = " + favoriteFlag + " where _id = " + entityId;
				db.execSQL(sql);
				site.setFavorite(!isFavorite);
			}
			else {
				entityId = poiId;
				db = DatabaseManager.getMainWritable();
				sql = "update pois set favorite = " + favoriteFlag + " where _id = " + entityId;
				db.execSQL(sql);
				poi.setFavorite(!isFavorite);
			}
			
			db.close();
			
			updateFavoriteIcon();
			notifyFavoriteChanged(entityId, !isFavorite);
		}
		
		return true;
	}
	
	private void updateFavoriteIcon() {
		// The icon is refreshed only when a poi is set, even when a site decides its state.
		if (poi != null && favoriteButton != null) {
			if (site != null) {
				favoriteButton.setImageResource(site.isFavorite() ? R.drawable.ic_start_favorite_on : R.drawable.ic_start_favorite_off);
			}
			else if (poi != null) {
				favoriteButton.setImageResource(poi.isFavorite() ? R.drawable.ic_start_favorite_on : R.drawable.ic_start_favorite_off);
			}
		}
	}
	
	private static void notifyFavoriteChanged(long siteId, boolean isFavorite) {
		if (favoriteListener != null) {
			try {
				favoriteListener.onFavoriteChanged(siteId, isFavorite);
			}
			catch (Exception exc) {
			}
		}
	}
	
	public static void setFavoriteListener(FavoriteListener listener) {
		favoriteListener = listener;
	}
	
	public static void clearFavoriteListener() {
		favoriteListener = null;
	}
	
	/**
	 * The poi name wins when it is not empty. Otherwise the anchor text is used: "<p><a href=x>Old
	 * Town</a>" is cut before "</a>", then after the last '>', giving "Old Town". Text without
	 * "</a>" is shown whole, and a "</a>" with no earlier '>' hides the name.
	 */
	private void showTitle(String html) {
		if (poi != null) {
			String name = poi.getName();
			if (name != null && name.length() > 0) {
				nameView.setText(name);
				return;
			}
		}
		
		if (html != null) {
			int position = html.indexOf("</a>");
			if (position < 0) {
				nameView.setText(html);
			}
			else {
				html = html.substring(0, position);
				position = html.lastIndexOf(">");
				if (position < 0) {
					nameView.setVisibility(View.GONE);
				}
				else {
					html = html.substring(position + 1).trim();
					nameView.setText(html);
				}
			}
		}
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		int itemId = item.getItemId();
		
		if (itemId == android.R.id.home) {
			return finishWithResult(RESULT_OK);
		}
		else if (itemId == R.id.action_favorites_add || itemId == R.id.action_favorites_remove) {
			return toggleFavorite();
		}
		else if (itemId == R.id.actions_poi_show) {
			return showOnMap();
		}
		else if (itemId == R.id.action_nearme) {
			return openNearMe();
		}
		
		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	protected void onDestroy() {
		ActivityHooks.unregister(this);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes with the reverse of the transition set in onCreate.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			super.finish();
			super.overridePendingTransition(R.anim.back_left, R.anim.back_right);
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

}
