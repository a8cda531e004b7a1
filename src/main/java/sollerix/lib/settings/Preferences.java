/*
 * Wraps the app's default SharedPreferences behind one shared instance, with typed getters and
 * setters, a default for each key and a few values cached in fields. Many settings are stored as
 * strings and parsed to ints on read; depending on the getter, a parse failure either falls back
 * to a default or throws. Map coordinates and scale are narrowed to floats on write. Some keys are
 * built by prefixing the current tile source or appending a caller's suffix. The static helpers
 * use the instance field directly, so initialize or getInstance must have run first. The class
 * also reports the network state from the system connectivity service.
 */
package sollerix.lib.settings;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.download.GeoBounds;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.layers.Compass;
import sollerix.lib.maps.map.MapRegion;
import sollerix.lib.maps.providers.OfflineTileFilter;
import sollerix.lib.routing.Route;
import sollerix.lib.theme.Themes;
import sollerix.lib.tracking.TrackingActivity;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.Date;
import java.util.Locale;

import org.oscim.core.c;
import org.oscim.core.e;

public class Preferences {
	/**
	 * initialize replaces this instance; getInstance creates it on first use from the application
	 * context.
	 */
	private static Preferences instance = null;
	
	/**
	 * Returned by getConnectionState. isConnected treats None as offline and treats Mobile as
	 * usable only when the only-WiFi setting is off.
	 */
	public enum ConnectionStateEnum {
        None,
        Wifi,
        Mobile
    }
	
	private SharedPreferences sharedPreferences;
	
	private Context context;

	private final String mapMaskKey = "mapMask";
	/**
	 * An empty cache, or an empty stored value, means the preference is read again on each call.
	 */
	private String mapMaskCache = null;
	
	/**
	 * Caches filled lazily by getAdventureIds and getAdventureBoundary and replaced by their
	 * setters. While a field is null, the next get reads storage.
	 */
	long[] adventureIds = null;
	GeoBounds adventureBoundary = null;
	
	private final String defaultLanguageValue = "sys"; 
	
	/**
	 * Set from the system locale by detectLocaleFlags at construction, not from the app_language
	 * preference.
	 */
	private boolean isGreekLocaleFlag;
	private boolean isFrenchLocaleFlag;
	private boolean isGermanLocaleFlag;

	private final String appMaskKey = "appMask";
	
	/**
	 * Zero means not loaded yet, so getAppMask keeps rereading storage for as long as the stored
	 * value is zero.
	 */
	private int appMaskCache;
	
	/**
	 * Empty means not loaded. loadMapPath fills it, and setMapPath overwrites it together with the
	 * stored value.
	 */
	private String mapPathCache = ""; 
	
	private final String compassModeKey = "compassMode";
	
	private String tileSourceCache = null;
	private final String tileSourceKey = "tileSource";
	
	private final String zoomLevelKey = "zoomLevel";
	
	private final String mapScaleKey = "mapScale";
	private final String mapLatitudeKey = "mapLatitude";
	private final String mapLongitudeKey = "mapLongitude";
	
	/**
	 * The settings given string defaults here are parsed to ints by their getters.
	 */
	private final String connectionTimeOutDefault = "30"; 
	private final String scriptTimeOutDefault = "60"; 

	private final String useOnlyWiFiKey = "useOnlyWiFi";
	
	private final String activityTypeKey = "activityType";
	
	private final String trackColorTypeKey = "trackColorType";
	
	private final String gpsIdleTimeDefault = "30";

	private final String shareLocationConditionDefault = "1";

	private final String shareLocationIntervalDefault = "5";
	
	private final String gpsTrackGeneralizationDefault = "3";

	private final String zeroDefault = "0";

	/**
	 * Width in pixels of the settings icon bitmap, measured once in the constructor.
	 */
	private int iconWidth;

	/**
	 * Hold the last value parsed by getUnitSystem and getSpeedSystem.
	 */
	private int unitSystem = 0;
	private int speedSystem = 0;

	private String pendingPoiCategory = "";

	public int getDontDownloadMap() {
		return getIntPref("dontDownloadMap", 0);
	}

	public void setDontDownloadMap(int value) {
		setIntPref("dontDownloadMap", value);
	}

	public boolean isGotoMap() {
		return getInstance().getBooleanPref("gotoMap", false);
	}

	public Shared.StatisticsType getStatisticsType() {
		return Shared.StatisticsType.fromValue(getIntPref("statisticsType", 0));
	}

	public void setStatisticsType(Shared.StatisticsType type) {
		setIntPref("statisticsType", type.getValue());
	}

	public void setShowStartUpMenu(boolean value) {
		getInstance().setBooleanPref("showStartUpMenu", value);
	}

	public boolean isShowStartUpMenu() {
		return getInstance().getBooleanPref("showStartUpMenu", false);
	}
	
	public void setShowStartUp(boolean value) {
		getInstance().setBooleanPref("showStartUp", value);
	}

	public boolean isShowStartUp() {
		return getInstance().getBooleanPref("showStartUp", true);
	}

	public boolean isShowStartUpHelpInstance() {
		return getInstance().getBooleanPref("showStartUpHelpInstance", false);
	}

	public static int getAppVersion() {
		return getInstance().getIntPref("appVersion", 0);
	}
	
	public static void setAppVersion(int value) {
		getInstance().setIntPref("appVersion", value);
	}
	
	public static boolean isFirebaseTokenValidated() {
		return getInstance().getBooleanPref("firebaseTokenValidated", false);
	}
	
	public static void setFirebaseTokenValidated(boolean value) {
		getInstance().setBooleanPref("firebaseTokenValidated",
				value);
	}
	
	public void setShowStartUpHelpInstance(boolean value) {
		getInstance().setBooleanPref("showStartUpHelpInstance",
				value);
	}
	
	public int getMapFirstDownload() {
		return getIntPref("mapFirstDownload", 0);
	}

	public void setMapFirstDownload(int value) {
		setIntPref("mapFirstDownload", value);
	}

	public String getAppLanguage() {
		return getStringPref("app_language", defaultLanguageValue);
	}

	/**
	 * Reflects the locale as of construction, or as of the last detectLocaleFlags call.
	 */
	public boolean isGreek() {
		return isGreekLocaleFlag;
	}
	
	public boolean isFrench() {
		return isFrenchLocaleFlag;
	}
	
	public boolean isGerman() {
		return isGermanLocaleFlag;
	}

	public int getAppMask() {
		if (appMaskCache == 0) {
			int appMaskDefault = 1048560;

			appMaskCache = getIntPref(appMaskKey, appMaskDefault);
		}
		return appMaskCache; 
	}

	/**
	 * Any stored text that does not parse yields 0, which is passed to RouteSource.fromValue
	 * unchanged.
	 */
	public Route.RouteSource getRouteSource() {
		String value = getStringPref("routeSource", "0");
		int ivalue = 0;
		try {
			ivalue = Integer.parseInt(value);
		} catch (Exception ex) {}

		return Route.RouteSource.fromValue(ivalue);
	}

	/**
	 * Runs from the constructor, so AppBase must already be able to report its map regions when
	 * the first instance is built.
	 */
	public void initRouteSource() {
		String value = getStringPref("routeSource", "0");
		int ivalue = 0;
		try {
			ivalue = Integer.parseInt(value);
		} catch (Exception ex) {}

		// A value of 0 or less means unset or unparseable. The default source is replaced by
		// SolleRix if any installed region is Greece. Writing it back means later calls skip this
		// branch.
		if (ivalue <= 0) {
			Route.RouteSource source = Route.RouteSource.getDefault();
			MapRegion[] regions = AppBase.getInstance().getMapRegions();
			for (MapRegion region: regions) {
				if (region == MapRegion.Greece) {
					source = Route.RouteSource.SolleRix;
				}
			}
			setRouteSource(source);
		}
	}

	public void setRouteSource(Route.RouteSource routeSource) {
		setStringPref("routeSource", Integer.toString(routeSource.getValue()));
	}

	public String getVisiblePoiCategory() {
		return getStringPref("visiblePoiCategory", "");
	}

	public void setVisiblePoiCategory(String value) {
		setStringPref("visiblePoiCategory", value);
	}

	/**
	 * Always builds a new instance, so values cached in the old one (map path, mask, adventure ids
	 * and boundary) are dropped.
	 */
	public static void initialize(Context context) {
		instance = new Preferences(context); 
	}

	public String loadMapPath() {
		if (TextUtils.isEmpty(mapPathCache)) {
			mapPathCache = getStringPref("map_path", "");
		}
		return mapPathCache;
	}

	public void setMapPath(String mapPath) {
		mapPathCache = mapPath;
		setStringPref("map_path", mapPath);
	}

	public Compass.Mode getCompassMode() {
		return Compass.Mode.fromValue(getIntPref(compassModeKey, 0));
	}

	public void setCompassMode(Compass.Mode mode) {
		setIntPref(compassModeKey, mode.getValue());
	}

	/**
	 * The default is used only when no source is stored. It comes from AppBase and depends on
	 * whether the device locale is Greek.
	 */
	public String getTileSourcePref() {
		return getStringPref(tileSourceKey,
				AppBase.getInstance().getTileSourceFor(isGreek()));
	}
	
	public void setTileSource(String tileSource) {
		setStringPref(tileSourceKey, tileSource);
		tileSourceCache = tileSource;
	}
	
	public Themes getVectorMapTheme() {
		String theme = getStringPref("vectorMapTheme", "default");
		return Themes.fromKey(theme);
	}
	
	public void setVectorMapTheme(String theme) {
		setStringPref("vectorMapTheme",	theme);
	}
	
	public int getVectorMapFont() {
		int fontsize = getIntPref("vectorMapFont", 10);
		return fontsize;
	}
	
	/**
	 * Clamps the font value to at most 85 and maps it linearly. The default 10 gives (10 + 15) /
	 * 50 = 0.5, and 85 gives 2.0.
	 */
	public float getVectorFontScale() {
		int fontSize = getVectorMapFont();
		if (fontSize > 85) {
			fontSize = 85;
		}
		float scale = ((float)(fontSize + 15)) / 50f;
		return scale;
	}
	
	public boolean isShareLocation() {
		return getBooleanPref("shareLocation", false);
	}
	
	/**
	 * Stored as a string. Any parse failure, including a non-numeric stored value, returns 5.
	 */
	public int getShareLocationInterval() {
		int shareLocationIntervalValue = 5;
		try {
			shareLocationIntervalValue = Integer.parseInt(getStringPref(
					"shareLocationInterval",
					shareLocationIntervalDefault));
		} catch (Exception ex) {
			shareLocationIntervalValue = 5;
		}
        return shareLocationIntervalValue;
	}

	/**
	 * Same string-parse pattern as the interval getter, falling back to 1.
	 */
	public int getShareLocationCondition() {
		int shareLocationConditionValue = 1;
		try {
			shareLocationConditionValue = Integer.parseInt(getStringPref(
					"shareLocationCondition",
					shareLocationConditionDefault));
		} catch (Exception ex) {
			shareLocationConditionValue = 1;
		}
		return shareLocationConditionValue;
	}

	/**
	 * Doubles are narrowed to float on write, so values read back keep only float precision.
	 */
	public void setMapScale(double scale) {
		setDoublePref(mapScaleKey, scale);
	}
	
	public double getMapScale() {
		return (double) getFloatPref(mapScaleKey, 0);
	}

	public void setMapLatitude(double mapLatitude) {
		setDoublePref(mapLatitudeKey, mapLatitude);
	}
	
	public double getMapLatitude() {
		return (double) getFloatPref(mapLatitudeKey, 0);
	}

	public void setMapLongitude(double mapLongitude) {
		setDoublePref(mapLongitudeKey, mapLongitude);
	}
	
	public double getMapLongitude() {
		return (double) getFloatPref(mapLongitudeKey, 0);
	}

	/**
	 * Needs the instance to exist. A stored 0 in either coordinate, which is also the unset
	 * default, makes the position come from AppBase.createMapPosition instead of the stored
	 * values.
	 */
	public static e getMapCenter() {
		e position = null;
		double latitude =
			instance.getMapLatitude();
		double longitude =
			instance.getMapLongitude();
		double scale = instance.getMapScale();
		if (latitude != 0 && longitude != 0) {
			position = new e();
			position.a(latitude, longitude);
			position.a(scale);
		} else {
			position =
					AppBase.getInstance().createMapPosition();
		}
		return position;
	}

	public static void setActiveMapPath(String activeMapPath) {
		instance.setMapPath(activeMapPath);
	}

	public static String getActiveMapPath() {
		return instance.loadMapPath();
	}

	/**
	 * Appends "vector" with no separator, so a stored path of "/maps/" yields "/maps/vector".
	 */
	public static String getVectorMapPath() {
		return instance.loadMapPath() + "vector";
	}

	public static String getActiveTileSource() {
		return instance.getTileSourcePref();
	}

	public static void setActiveTileSource(String tileSource) {
		instance.setTileSource(tileSource);
	}

	public static String getMapMask() {
		return instance.loadMapMask();
	}

	public String loadMapMask() {
		if (TextUtils.isEmpty(mapMaskCache)) {
			mapMaskCache = getStringPref(mapMaskKey, "");
		}
		return mapMaskCache;
	}

	public static boolean isGreekLocale() {
		return instance.isGreek();
	}

	public static boolean isFrenchLocale() {
		return instance.isFrench();
	}

	public static boolean isGermanLocale() {
		return instance.isGerman();
	}

	/**
	 * Takes a double default so callers can pass 0 or a double; the default is narrowed to float.
	 */
	public float getFloatPref(String key, double defValue) {
		return sharedPreferences.getFloat(key, (float)defValue);
	}

	public long getLongPref(String key, long defValue) {
		return sharedPreferences.getLong(key, defValue);
	}

	public void setDoublePref(String key, double value) {
		putFloatPref(key, (float)value);
	}
	
	/**
	 * commit writes synchronously and blocks the calling thread; every setter below that uses an
	 * editor does the same.
	 */
	public void putFloatPref(String key, float value) {
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putFloat(key, value);
		editor.commit();
	}
	
	public void setLongPref(String key, long value) {
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putLong(key, value);
		editor.commit();
	}
	
	public void setStringPref(String key, String value) {
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(key, value);
		editor.commit();
	}

	public String getStringPref(String key, String defValue) {
		return sharedPreferences.getString(key, defValue);
	}

	public void setLegendSelectedPage(int value) {
		getInstance().setIntPref("legendSelectedPage", value);
	}

	public int getLegendSelectedPage() {
		return getInstance().getIntPref("legendSelectedPage", 0);
	}

	public Adventure.SortType getAdventuresSortType() {
		return Adventure.SortType.fromValue(getIntPref("adventuresSortType", 0));
	}

	public void setAdventuresSortType(Adventure.SortType sortType) {
		setIntPref("adventuresSortType", sortType.getValue());
	}

	/**
	 * Defaults to sort value 3, while the adventures list defaults to 0.
	 */
	public Adventure.SortType getSitesSortType() {
		return Adventure.SortType.fromValue(
				getIntPref("sitesSortType", 3));
	}

	public void setSitesSortType(Adventure.SortType sortType) {
		setIntPref("sitesSortType", sortType.getValue());
	}

	public boolean isLocationEnabled() {
		return getBooleanPref("locationEnabled", true); 
	}
	
	public boolean isGpsScreenPin() {
		return getBooleanPref("gps_screen_pin", false); 
	}
	
	public int getGpsPointerColor() {
		return getIntPref("gpsPointerColor", 0xFF3333CC); 
	}
	
	public void setGpsPointerColor(int value) {
		setIntPref("gpsPointerColor", value);
	}
	
	public boolean isSmartGps() {
		return getBooleanPref("smartGps", true); 
	}
	
	public boolean isGpsGeoidFix() {
		return getBooleanPref("gps_geoid_fix", true); 
	}
	
	public boolean isGpsStayOnRoad() {
		return getBooleanPref("gps_stay_on_road", true); 
	}
	
	public boolean isGpsUseCoarse() {
		return getBooleanPref("gps_use_coarse", true); 
	}
	
	public boolean isCenterLocation() {
		return getBooleanPref("centerLocation", true); 
	}
	
	public boolean isGpsNavigationSound() {
		return getBooleanPref("gps_navigation_sound", true); 
	}
	
	public boolean isGpsNavigationVibrate() {
		return getBooleanPref("gps_navigation_vibrate", true); 
	}
	
	public boolean isAskForSystemAlerts() {
		return getBooleanPref("askForSystemAlerts", false); 
	}
	
	public void setAskForSystemAlerts(boolean value) {
		setBooleanPref("askForSystemAlerts", value);
	}
	
	public boolean isScreenAlwaysOn() {
		return getBooleanPref("screen_always_on", false); 
	}
	
	public boolean isSignReminder() {
		return getBooleanPref("signReminder", false); 
	}
	
	/**
	 * Falls back to 50 when the stored text is not a number.
	 */
	public int getSignReminderInterval() {
		String value = getStringPref("signReminderInterval", "50");
		int ivalue;
		try {
			ivalue = Integer.parseInt(value);
		} catch (Exception ex) {
			ivalue = Integer.parseInt("50");
		}
        return ivalue;
	}
	
	/**
	 * Text that does not parse gives 0.
	 */
	public int getWebFontSize() {
		String value = getStringPref("webFontSize", "0");
		int ivalue = 0;
		try {
			ivalue = Integer.parseInt(value);
		} catch (Exception ex) {}
		return ivalue;
	}
	
	/**
	 * Joins ids with commas and trims the trailing one: {12, 7} becomes "12,7", and an empty array
	 * stores "". It also replaces the cache, so the next getAdventureIds returns this same array.
	 */
	public void setAdventureIds(long[] adventureIds) {
		String ids = "";
		for (long id: adventureIds) {
			ids += Long.toString(id) + ",";
		}
		if (ids.length() > 1) {
			ids = ids.substring(0, ids.length() - 1);
		}
		setStringPref("adventuesIds", ids);
		this.adventureIds = adventureIds;
	}
	
	/**
	 * Parsed once and cached until setAdventureIds replaces the cache. The result is the
	 * single-element {-1} in two cases: when the config has no adventures and an app version is
	 * stored, or when the feature is disabled. Otherwise "12,7" becomes {12, 7} and an empty
	 * string becomes an empty array. An empty part, as in "4,,9", leaves 0 in its slot, and any
	 * other non-numeric part throws NumberFormatException.
	 */
	public long[] getAdventureIds() {
		if (adventureIds == null) {
			if (Shared.AppConfig.isNoAdventures() && getAppVersion() > 0) {
				adventureIds = new long[] { -1 };
			} else {
				if (AppBase.getInstance().isFeatureEnabled()) {
					String ids = getStringPref("adventuesIds", "");
					if (ids == null) {
						ids = "";
					}
					if (ids.length() == 0) {
						adventureIds = new long[0];
					} else {
						String[] sids = ids.split(",");
						adventureIds = new long[sids.length];
						for (int i = 0; i < sids.length; i++) {
							String sid = sids[i];
							if (sid.length() > 0) {
								adventureIds[i] = Long.parseLong(sid.trim());
							}
						}
					}
				} else {
					adventureIds = new long[] { -1 };
				}
			}
		}
		return adventureIds;
	}
	
	/**
	 * Types with values 2 and 5 are stored as "2,5", with no trailing comma.
	 */
	public void setSelectedTypes(Adventure.ActivityType[] activityTypes) {
		String stypes = "";
		for (Adventure.ActivityType activityType: activityTypes) {
			if (stypes.length() > 0) {
				stypes += ",";
			}
			stypes += Integer.toString(activityType.getValue());
		}
		setStringPref("selectedTypes", stypes);
	}
	
	public void clearSelectedTypes() {
		setStringPref("selectedTypes", "");
	}
	
	/**
	 * Reverses setSelectedTypes: "2,5" gives fromValue(2) and fromValue(5). A non-numeric part
	 * throws NumberFormatException.
	 */
	public Adventure.ActivityType[] getSelectedTypes() {
		String stypes = getStringPref("selectedTypes", "");
		if (stypes == null || stypes.length() == 0) {
			return new Adventure.ActivityType[0];
		}
		String[] ssids = stypes.split(",");
		Adventure.ActivityType[] types = new Adventure.ActivityType[ssids.length];
		for (int i = 0; i < types.length; i++) {
			types[i] = Adventure.ActivityType.fromValue(Integer.parseInt(ssids[i]));
		}
		return types;
	}
	
	/**
	 * The bounds are passed to OfflineTileFilter before being stored, even when null. A null
	 * clears both the stored text and the cache.
	 */
	public void setAdventureBoundary(GeoBounds geoBounds) {
		OfflineTileFilter.loadBounds(geoBounds);
		if (geoBounds == null) {
			setStringPref("adventureBoundary", "");
			adventureBoundary = null;
		} else {
			setStringPref("adventureBoundary", geoBounds.toString());
			adventureBoundary = geoBounds;
		}
	}
	
	/**
	 * When nothing is stored, "0,0,0,0" is parsed. The parsed result is cached until
	 * setAdventureBoundary replaces it.
	 */
	public GeoBounds getAdventureBoundary() {
		if (adventureBoundary == null) {
			String geoBounds = getStringPref("adventureBoundary", "0,0,0,0");
			adventureBoundary = GeoBounds.fromString(geoBounds);
		}
		return adventureBoundary;
	}
	
	/**
	 * Download keys are prefixed with the current tile source, so each source keeps its own
	 * last-download and stopped state.
	 */
	public void setLastDownload(String value) {
		setStringPref(getTileSourcePref() + "_lastDownload", value);
	}
	
	/**
	 * The stop time is kept in seconds since the epoch and is written only when stopping. Clearing
	 * the flag leaves the old time in place.
	 */
	public void setDownloadStopped(boolean value) {
		setBooleanPref(getTileSourcePref() + "_downloadIsStopped", value);
		if (value) {
			setLongPref(getTileSourcePref() + "_downloadIsStoppedTime",
					new Date().getTime() / 1000);
		}
	}
	
	/**
	 * Writes "0,0,0,0,0", which differs from the "0,0,0,0,1" that getLastDownload returns when
	 * nothing is stored.
	 */
	public void resetLastDownload() {
		setLastDownload("0,0,0,0,0");
	}
	
	public String getLastDownload() {
		return getStringPref(getTileSourcePref() + "_lastDownload",
				"0,0,0,0,1");
	}
	
    /**
     * Unless ignoreDelay is set, a stop recorded more than 600 seconds ago returns false without
     * reading the flag. For example, a stop at 1000 checked at 1700 gives 700 > 600, so false.
     * With no stored time, or with ignoreDelay, the stored flag decides.
     */
    public boolean isDownloadStoppedRecently(boolean ignoreDelay) {
		if (!ignoreDelay) {
			long stoppedTime = getLongPref(
					getTileSourcePref() + "_downloadIsStoppedTime", 0);
			if (stoppedTime > 0) {
				long now = (new Date().getTime()) / 1000;
				if (now - stoppedTime > 10 * 60) {
					return false;
				}
			}
		}
		return getBooleanPref(getTileSourcePref() + "_downloadIsStopped", false); 
	}
		
	public String getTopoGuideMail() {
		return getStringPref("topoGuideMail", "");
	}
	
	public void setTopoGuideMail(String value) {
		setStringPref("topoGuideMail", value);
	}
	
	/**
	 * The default depends on the locale: "3" for Greek, "0" otherwise.
	 */
	public String getCoordinatesOutput() {
		return getStringPref("coordinatesOutput",
				isGreek() ? "3" : "0");
	}
	
	public void setCoordinatesOutput(String value) {
		setStringPref("coordinatesOutput", value);
	}

	/**
	 * Needs the instance to exist. Writes position.f().a() as latitude, position.f().b() as
	 * longitude and position.c() as scale, each narrowed to float.
	 */
	public static void setMapPosition(e position) {
		c center = position.f();
		instance.setMapLatitude(center.a());
		instance.setMapLongitude(center.b());
		instance.setMapScale(position.c());
	}
	
	/**
	 * Integer.parseInt throws NumberFormatException if the stored text is not a number. The
	 * string-backed getters from here through getDefaultMarkType have no fallback either, except
	 * getTrackColor, which falls back to Solid.
	 */
	public int getConnectionTimeOut() {
		return Integer.parseInt(getStringPref("connectionTimeOut",
				connectionTimeOutDefault));
	}
	
	public int getScriptTimeOut() {
		return Integer.parseInt(getStringPref("scriptTimeOut",
				scriptTimeOutDefault));
	}
	
	public boolean isUseOnlyWiFi() {
		return getBooleanPref(useOnlyWiFiKey, false);
	}
	
	public TrackingActivity.ActivityType getActivityType() {
		int activityTypeDefault = 31;
		return TrackingActivity.ActivityType.fromValue(getIntPref(activityTypeKey, activityTypeDefault));
	}
	
	public void setActivityType(TrackingActivity.ActivityType value) {
		setIntPref(activityTypeKey, value.getValue());
	}
	
	public Shared.TrackColor getTrackColor() {
		String value = getStringPref(trackColorTypeKey, "0");
		Shared.TrackColor ivalue = Shared.TrackColor.Solid;
		
		try {
			ivalue = Shared.TrackColor.fromValue(Integer.parseInt(value));
		} catch (Exception ex) {
			ivalue = Shared.TrackColor.Solid;
		}
        
        return ivalue;
	}
	
	public int getGpsIdleTimeInterval() {
		return Integer.parseInt(getStringPref("gps_idle_time_interval",
				gpsIdleTimeDefault));
	}
	
	public int getGpsTimeInterval() {
		return Integer.parseInt(getStringPref("gps_time_interval", "1"));
	}
	
	public int getGpsPdopLimitTracking() {
		return Integer.parseInt(getStringPref("gps_pdop_limit_tracking",
				Integer.toString(10)));
	}
	
	public int getGpsPdopLimitRouting() {
		return Integer.parseInt(getStringPref("gps_pdop_limit_routing",
				Integer.toString(20)));
	}
	
	public int getGpsDistanceInterval() {
		return Integer.parseInt(getStringPref("gps_distance_interval", "5"));
	}
	
	public int getGpsTrackGeneralization() {
		return Integer.parseInt(getStringPref("gps_track_generalization",
				gpsTrackGeneralizationDefault));
	}
	
	public int getViewTrackGeneralization() {
		return Integer.parseInt(getStringPref("view_track_generalization",
				zeroDefault));
	}
	
	public int getLastPointIcon() {
		return getIntPref("lastPointIcon", 0);
	}
	
	public void setLastPointIcon(int value) {
		setIntPref("lastPointIcon", value);
	}
	
	public int getDefaultMarkType() {
		return Integer.parseInt(getStringPref("defaultMarkType", "0"));
	}
	
	public void setDefaultMarkType(int value) {
		setStringPref("defaultMarkType", Integer.toString(value));
	}
	
	/**
	 * Reads, adds one and writes back, so the first call on a fresh store returns 1.
	 */
	public int incrementPhotoNumber() {
		int photoNumber = getIntPref("photoNumber", 0) + 1;
		setIntPref("photoNumber", photoNumber);
		return photoNumber;
	}
	
	/**
	 * Creates the instance lazily from AppBase's application context when initialize has not run.
	 */
	public static Preferences getInstance() {
		if (instance == null) {
			instance = new Preferences(AppBase.getAppContext());
		}
		return instance; 
	}

	/**
	 * sharedPreferences must be set before initRouteSource, which reads the route source and may
	 * write it. The settings icon is decoded only to measure its width and is then recycled.
	 */
	private Preferences(Context context) {
		this.context = context;
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

		detectLocaleFlags();

		// Fix route source...
		initRouteSource();

		Bitmap bitmapSettings = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.ic_menu_settings);
		iconWidth = bitmapSettings.getWidth();
		bitmapSettings.recycle();		
	}
	
	/**
	 * Compares the default locale's language code, so at most one flag is true, and all three
	 * reflect the device language at the time of the call.
	 */
	public void detectLocaleFlags() {
		String language = Locale.getDefault().getLanguage();
		isGreekLocaleFlag = language.equals("el");
		isFrenchLocaleFlag = language.equals("fr");
		isGermanLocaleFlag = language.equals("de");
	}
	
	public boolean getBooleanPref(String key, boolean defValue) {
		return sharedPreferences.getBoolean(key, defValue);
	}
	
	public int getIntPref(String key, int defValue) {
		return sharedPreferences.getInt(key, defValue);
	}
	
	/**
	 * Keys are built by appending the caller's key, so each list keeps its own index.
	 */
	public int getListItemIndex(String key) {
		return getIntPref("listItemIndex" + key, 0);
	}
	
	public void setListItemIndex(String key, int value) {
		setIntPref("listItemIndex" + key, value);
	}
	
	/**
	 * Stores the pair as two int keys with "p" and "c" prefixes; unset entries give (0, 0).
	 */
	public Point getListItemExpanded(String key) {
		Point ret = new Point();
		ret.x = getInstance().getIntPref("plistItemExpanded" + key, 0);
		ret.y = getInstance().getIntPref("clistItemExpanded" + key, 0);
		return ret;
	}
	
	public void setListItemExpanded(String key, int p, int c) {
		getInstance().setIntPref("plistItemExpanded" + key, p);
		getInstance().setIntPref("clistItemExpanded" + key, c);
	}
	
	public void setIntPref(String key, int value) {
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putInt(key, value);
		editor.commit();
	}
	
	public void setBooleanPref(String key, boolean value) {
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}
	
    public boolean isPermissionAsked(String permission) {
		return getBooleanPref("permissionAsked" + permission, false);
	}
	
	public void setPermissionAsked(String permission, boolean value) {
		setBooleanPref("permissionAsked" + permission, value);
	}
	
    /**
     * On API 21 and up, walks getAllNetworks and stops at the first connected network. Wi-Fi
     * returns Wifi at once; any other type is kept and ends the loop, so later networks in the
     * list are not examined. Older versions do the same over getAllNetworkInfo, using the
     * CONNECTED state.
     */
    public ConnectionStateEnum getConnectionState() {
    	ConnectivityManager connectivityMgr =
    			(ConnectivityManager) context.getSystemService(
    					Context.CONNECTIVITY_SERVICE);
    	
    	NetworkInfo network = null;
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
    		Network[] networks = connectivityMgr.getAllNetworks();
    		for (Network net: networks) {
    			NetworkInfo info = connectivityMgr.getNetworkInfo(net);
    			if (info != null && info.isConnected()) {
	    			if (info.getType() == ConnectivityManager.TYPE_WIFI) {
	    				return ConnectionStateEnum.Wifi;
	    			}
	    			network = info;
	    			break;
    			}
    		}
    	} else {
    		NetworkInfo[] networks = connectivityMgr.getAllNetworkInfo();
	        if (networks != null) { 
	            for (NetworkInfo net : networks) {
	                if (net.getState() == NetworkInfo.State.CONNECTED) {
	    	   			if (net.getType() == ConnectivityManager.TYPE_WIFI) {
	    	   				return ConnectionStateEnum.Wifi;
	    	   			}
	    	   			network = net;
	                    break;
	                }
	            }
	        }
    	}
        // With nothing kept, or a kept network that is no longer connected or connecting, the
        // state is None. Otherwise the kept network's type chooses between Wifi and Mobile.
        if (network == null || !network.isConnectedOrConnecting()) {
        	return ConnectionStateEnum.None;
        }
       	return network.getType() == ConnectivityManager.TYPE_WIFI ?
   				ConnectionStateEnum.Wifi : ConnectionStateEnum.Mobile;
    }
    
    /**
     * None gives false and Wifi always counts. Mobile counts only when the only-WiFi setting is
     * off.
     */
    public boolean isConnected() {
    	ConnectionStateEnum connectionState = getConnectionState();
    	if (connectionState == ConnectionStateEnum.None) {
    		return false;
    	}
    	return connectionState == ConnectionStateEnum.Wifi || !isUseOnlyWiFi();
	}

	/**
	 * Stored as text; the parsed value is also kept in unitSystem. Non-numeric text throws
	 * NumberFormatException.
	 */
	public int getUnitSystem() {
		String value = getStringPref("unitSystem", "0");
		if (value != null) {
			unitSystem = Integer.parseInt(value);
		}
		return unitSystem;
	}

	public int getSpeedSystem() {
		String value = getStringPref("speedSystem", "0");
		if (value != null) {
			speedSystem = Integer.parseInt(value);
		}
		return speedSystem;
	}
	
	public int getIconWidth() {
		return iconWidth;
	}
}
