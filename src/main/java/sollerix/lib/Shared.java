/*
 * App-wide helpers and constants. It holds orientation control that stands aside while a tracker
 * is active, a locale tag mapping, and enums whose code or name lookups fall back to a default
 * entry. AppConfig.loadConfig, reached through initAppConfig, reads every setting by reflection
 * from the app's build config class, with a default class as fallback. The static getters then
 * return those values, so initAppConfig must run before them. verifyProvider needs the loaded API
 * key and provider type: it compares a checksum of the package name with a value taken from the
 * key and stores the outcome in preferences.
 */
package sollerix.lib;

import sollerix.lib.settings.Preferences;
import sollerix.lib.signs.Sign;
import sollerix.lib.sites.Site;
import sollerix.lib.tracking.Tracker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;
import android.view.Surface;
import android.view.WindowManager;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class Shared {
	/**
	 * Three consecutive request codes, 0x1001 to 0x1003. They are public and not final, so any
	 * code can reassign them.
	 */
	public static int FirstRequestCode = 0x1001;
	public static int SecondRequestCode = 0x1002;
	public static int ThirdRequestCode = 0x1003;
	
	/**
	 * Fixed sets of eight integers each, built once when the class loads, so contains checks are
	 * constant time.
	 */
	public static final Set<Integer> firstCodeSet = new HashSet<Integer>(Arrays.asList(new Integer[]{
		33, 35, 44, 47, 39, 37, 42, 50
	}));
	
	public static final Set<Integer> secondCodeSet = new HashSet<Integer>(Arrays.asList(new Integer[]{
		120, 122, 131, 134, 126, 124, 129, 137
	}));
	
	/**
	 * Eight fixed names for exact, case-sensitive contains checks.
	 */
	public static final Set<String> satelliteNames = new HashSet<>(
        Arrays.asList("INMARSAT 3 F2 (AOR-E)", "INMARSAT 3 F4 (AOR-W)", "INMARSAT 3 F1 (IOR)",
            "INMARSAT 3 F3 (POR)", "INMARSAT IOR-W (III-F5)", "Artemis", "MTSAT-1R", "MTSAT-2"));
	
	/**
	 * Starts as "en"; getLocaleTag derives the region tag from this value.
	 */
	private static String language = "en";
	
	public static String getLanguage() {
		return language;
	}
	
	public static void lockOrientation(Activity activity) {
		applyOrientation(activity, false);
	}
	
	@SuppressLint("InlinedApi") 
	public static void applyOrientation(Activity activity, boolean allowSensors) {
		if (Tracker.hasActiveTracker()) {
			return;
		}
		
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
			return;
		}
		
		activity.setRequestedOrientation(getCurrentOrientation(activity));
	}
	
	/**
	 * Combines the configuration orientation with the display rotation to get an orientation value
	 * that can be pinned. A portrait configuration at ROTATION_180 gives REVERSE_PORTRAIT. A
	 * landscape configuration at ROTATION_90 gives LANDSCAPE, and at ROTATION_270 it falls to the
	 * default branch and gives REVERSE_LANDSCAPE.
	 */
	public static int getCurrentOrientation(Activity activity) {
		int displayOrientation = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
		int orientation = activity.getResources().getConfiguration().orientation;
		
		int currentOritentation;
		switch (orientation) {
		case Configuration.ORIENTATION_PORTRAIT:
			
			switch (displayOrientation) {
			case Surface.ROTATION_0:
				currentOritentation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				break;
			case Surface.ROTATION_90:
				currentOritentation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
				break;
			case Surface.ROTATION_180:
				currentOritentation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
				break;
			default:
				currentOritentation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				break;
			}
			
			break;
		case Configuration.ORIENTATION_LANDSCAPE:
			
			switch (displayOrientation) {
			case Surface.ROTATION_0:
				currentOritentation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				break;
			case Surface.ROTATION_90:
				currentOritentation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				break;
			case Surface.ROTATION_180:
				currentOritentation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
				break;
			default:
				currentOritentation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
				break;
			}
			
			break;
		// Any configuration that is neither portrait nor landscape, such as square or undefined,
		// is treated as plain landscape.
		default:
			currentOritentation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			
			break;
		}
		
		return currentOritentation;
	}
	
	/**
	 * Maps the two-letter language to a language-region tag. Any unmatched value, for example
	 * "it", falls back to "en-us".
	 */
	public static String getLocaleTag() {
		if (language.equals("en"))
			return "en-us";
		else if (language.equals("el"))
			return "el-gr";
		else if (language.equals("fr"))
			return "fr-fr";
		else if (language.equals("de"))
			return "de-de";
		return "en-us";
	}
	
	/**
	 * Passing forceSettings as true skips the tracker check, so the system auto-rotate setting
	 * applies even during tracking. With auto-rotate on, the activity follows all four sensor
	 * rotations; with it off, the current rotation is locked.
	 */
	public static void applyRotationSetting(Activity activity, boolean forceSettings) {
		if (!forceSettings) {
			if (Tracker.hasActiveTracker())
				return;
		}
	    activity.setRequestedOrientation(isAutoRotateEnabled() ? ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR : ActivityInfo.SCREEN_ORIENTATION_LOCKED);
	}
		
	public static void initAppConfig() {
		AppConfig.loadConfig();
	}
		
	/**
	 * The default path respects an active tracker and leaves the orientation alone while one runs.
	 */
	public static void applyRotationDefault(Activity activity) {
		Shared.applyRotationSetting(activity, false);
	}
	
	public static void verifyProvider() {
		ProviderVerifier.verify();
	}
	
	/**
	 * Reads the system accelerometer-rotation setting through the application context. Only the
	 * value 1 counts as enabled, and a missing setting reads as disabled.
	 */
	private static boolean isAutoRotateEnabled() {		
		try {
			return Settings.System.getInt(AppBase.getAppContext().getContentResolver(), Settings.System.ACCELEROMETER_ROTATION) == 1;
		} catch (Settings.SettingNotFoundException e) {
			return false;
		}
	}
	
	public enum AppActivityType {
		None,
		Start,
		Map
	}
		
	/**
	 * The name lookup is case-sensitive. For example, "ubicarta" gives Ubicarta, while "Ubicarta",
	 * null or any unknown name gives Api. An empty string also gives Api, because Api's own name
	 * is empty.
	 */
	public enum ProviderType {
		Api(0, ""),
		Sollerix(1, "sollerix"),
		Ubicarta(2, "ubicarta"),
		Sites(3, "sites");
		
		private int id;
		private String providerName;
		
		private ProviderType(int id, String providerName) {
			this.id = id;
			this.providerName = providerName;
		}
		
		public static ProviderType fromName(String name) {
			if (name != null) {
				for (ProviderType providerType : values()) {
					if (providerType.providerName.equals(name))
						return providerType;
				}
				
				return Api;
			}
			return Api;
		}
		
		public String getName() {
			return providerName;
		}
	}
	
	/**
	 * The int constants repeat the enum values so callers can store and switch on plain ints. They
	 * must stay equal to the constructor arguments for fromValue to round-trip; an unknown value
	 * such as 9 gives Solid.
	 */
	public enum TrackColor {
		Solid(0),
		Speed(1),
		Slope(2),
		Evevation(3),
		Pace(4),
		Accuracy(5);
		
		public static final int SOLID = 0;
		public static final int SPEED = 1;
		public static final int SLOPE = 2;		
		public static final int ELEVATION = 3;
		public static final int PACE = 4;
		public static final int ACCURACY = 5;
		
		private int value;
		
	    private TrackColor(int value) {
	    	this.value = value;
	    }
	    
	    public static TrackColor fromValue(int value) {
	    	for (TrackColor trackColor : values()) {
				if (trackColor.value == value)
					return trackColor;
			}
	    	return Solid;
	    }
	    
	    public int getValue() {
			return value;
		}
	}
	
	public enum StatisticsType {
		TypeA(0),
		TypeB(1),
		TypeC(2);
		
		private int value;
		
	    private StatisticsType(int value) {
	    	this.value = value;
	    }
	    
	    /**
	     * An unknown value falls back to TypeA.
	     */
	    public static StatisticsType fromValue(int value) {
	    	for (StatisticsType trackColor : values()) {
				if (trackColor.value == value)
					return trackColor;
			}
	    	return TypeA;
	    }
	    
	    public int getValue() {
			return value;
		}
	}
	
	/**
	 * The constructor takes the label, then the info resource, then the value, which is a
	 * different order from the field declarations. fromValue falls back to DMM, not to DD, which
	 * has the value 0.
	 */
	public enum CoordinatesType {
		DD(R.string.label_settings_position_dd, R.string.label_settings_position_info_dd, 0),
		DMM(R.string.label_settings_position_dmm, R.string.label_settings_position_info_dmm, 1),
		DMS(R.string.label_settings_position_dms, R.string.label_settings_position_info_dms, 2),
		EGSA(R.string.label_settings_position_egsa, R.string.label_settings_position_info_egsa, 3),
		UTM(R.string.label_settings_position_utm, R.string.label_settings_position_info_utm, 4);
		
		private int labelResId;
		private int value;
		private int infoResId;
		
	    private CoordinatesType(int labelResId, int infoResId, int value) {
	    	this.labelResId = labelResId;
	    	this.value = value;
	    	this.infoResId = infoResId;
	    }
	    
	    public static CoordinatesType fromValue(int value) {
	    	for (CoordinatesType coordinatesType : values()) {
				if (coordinatesType.getValue() == value)
					return coordinatesType;
			}
	    	return DMM;
	    }
	    
	    public int getValue() {
			return value;
		}
	}
		
	/**
	 * The constructor puts a dot in front of each extension, so None's extension is ".".
	 * fromExtension therefore needs the dot: ".gpx" gives GPX, but "gpx" gives None. An unknown
	 * code also gives None. Entries built with label_null have no description text.
	 */
	public enum ExchangeFile {
		None(0, "", 0, 0),
		KML(1, "kml", R.string.extension_kml, R.string.extension_kml_desc),
		KMZ(2, "kmz", R.string.extension_kmz, R.string.extension_kmz_desc),
		ZIP(3, "zip", R.string.extension_zip, R.string.extension_zip_desc),
		GPX(4, "gpx", R.string.extension_gpx, R.string.label_null),
		TML(5, "tml", R.string.extension_tml, R.string.label_null),
		TMZ(6, "tmz", R.string.extension_tmz, R.string.label_null),
		DBK(7, "dbk", R.string.extension_dbk, R.string.label_null),
		DBZ(8, "dbz", R.string.extension_dbz, R.string.label_null),
		DBX(9, "dbx", R.string.extension_dbx, R.string.label_null);
		
	    private int code;
	    private String extension;
	    private int labelResId;
	    private int descriptionResId;
	    
	    private ExchangeFile(int code, String extension, int labelResId, int descriptionResId) {
	    	this.code = code;
	    	this.extension = "." + extension;
	    	this.labelResId = labelResId;
	    	this.descriptionResId = descriptionResId;
	    }
	    
	    public static ExchangeFile fromCode(int code) {
	    	for (ExchangeFile exchangeFile : values()) {
				if (exchangeFile.code == code)
					return exchangeFile;
			}
	    	return None;
	    }
	    
	    public static ExchangeFile fromExtension(String extension) {
	    	for (ExchangeFile exchangeFile : values()) {
				if (exchangeFile.extension.equals(extension))
					return exchangeFile;
			}
	    	return None;
	    }
		
	    public String getExtension() {
			return extension;
		}
	    
	    public int getLabelResId() {
			return labelResId;
		}
	    
	    public int getDescriptionResId() {
			return descriptionResId;
		}
	    
	    /**
	     * Drops everything from the last dot onward and appends this entry's extension. As GPX,
	     * "track.kml" becomes "track.gpx", "a.b.kml" becomes "a.b.gpx", and "track" becomes
	     * "track.gpx". A null source throws.
	     */
	    public String toFileName(String source) {
	    	String name;
	    	
	    	int index = source.lastIndexOf(".");
	    	name = index > -1 ? source.substring(0, index) : source;
	    	return name + extension;
	    }
	    
	    /**
	     * Also replaces path separators and colons with underscores. As KMZ, "maps/area:1.zip"
	     * becomes "maps_area_1.kmz". replaceAll treats both arguments as regular expressions; on
	     * Android the separator "/" is a literal there.
	     */
	    public String toSafeFileName(String source) {
	    	String name;
	    	
	    	int index = source.lastIndexOf(".");
	    	name = index > -1 ? source.substring(0, index) : source;
	    	name = name.replaceAll(File.separator, "_");
	    	name = name.replaceAll(":", "_");
	    	
	    	return name + extension;
	    }
	}
	
	public enum AppType {
	    None(-1, ""),
		Root(0, "root"),
	    Adventures(1, "adventures"),
	    SelfGuided(2, "selfguided"),
	    Sites(3, "sites"),
	    TopoNavigator(4, "toponavigator"),
	    Ubicarta(5, "ubicarta");
	    
	    private int id;
	    private String appName;
	    
	    private AppType(int id, String appName) {
	    	this.id = id;
	    	this.appName = appName;
	    }
	    
	    /**
	     * A null or unknown name gives None. The empty string also gives None, because None's own
	     * name is empty. Matching is case-sensitive.
	     */
	    public static AppType fromName(String name) {
	    	if (name != null) {
		    	for (AppType appType : values()) {
					if (appType.appName.equals(name))
						return appType;
				}
		    	
		    	return None;
	    	}
	    	return None;
	    }
	    
	    public int getId() {
			return id;
		}
	    
	    public static int getTopoNavigatorId() {
	    	return TopoNavigator.id;
	    }
	}

	public enum MapFormat {
	    Unknown(0, ""),
	    TileServer(1, "tileserver"),
	    ZipTiles(2, "ziptiles");
	    
	    private int formatId;
	    private String formatName;
	    
	    private MapFormat(int formatId, String formatName) {
	    	this.formatId = formatId;
	    	this.formatName = formatName;
	    }
	    
	    /**
	     * There is no null check, but a null name matches no entry, since equals(null) is false,
	     * so it gives Unknown just as an unmatched name does.
	     */
	    public static MapFormat fromName(String name) {
	    	for (MapFormat appType : values()) {
	    		if (appType.formatName.equals(name))
	    			return appType;
			}
	    	
	    	return Unknown;
	    }
	}
	
	public enum MapType {
		Unknown(0),
		Raster(1),
		VectorVtm(2),
		VectorJson(3),
		MapsForge(4),
		SolleRix(5);
		
		private int value;
	    
	    private MapType(int value) {
	    	this.value = value;
	    }
	}
	
	/**
	 * Helpers for verifyProvider. They parse hex pairs, sum bytes, shift characters and store the
	 * verification result in preferences.
	 */
	private static class ProviderVerifier {
		/**
		 * Decodes a hex pair with Integer.decode and narrows it to a byte. For example, "7f" gives
		 * 127 and "ff" gives -1. Any parse failure, such as "zz" or an empty string, yields 0.
		 */
		private static byte parseHexByte(String data) {
			byte result = 0;
			try {
				result = (byte) Integer.decode("0x" + data).intValue();
			}
			catch (Exception x) {}						
			return result;
		}
		
		/**
		 * Adds the raw bytes of the string, in the platform default charset, into a short that
		 * wraps past 32767. For example, "ab" gives 97 + 98 = 195.
		 */
		private static short checksum(String data) {
			byte[] chars = data.getBytes();
			
			short result = 0;
			for (byte c : chars) {
				result += c;
			}
					
			return result;
		}
		
		/**
		 * Turns every two input characters into one output character. A trailing odd character is
		 * ignored, and a pair that fails to parse becomes character 0.
		 */
		private static String decodeHex(String data) {
			String result = "";
			int length = data.length();
			for (int i = 0; i < length / 2; i++) {
				String value = data.substring(i * 2, i * 2 + 2);
				int charCode = parseHexByte(value);
				result += (char)charCode;
			}
			return result;
		} 
		
		/**
		 * Subtracts 17 from each byte, so 'B' (66) becomes '1' (49). A null input gives null.
		 */
		private static String unshiftChars(String data) {
			if (data == null)
				return null;
			
			byte[] chars = data.getBytes();
			String result = "";
			for (byte c : chars) {
				result += (char)(c - 17);
			}			
			return result;			
		}
		
		private static void storeVerification(boolean value) {
			String pref = decodeHex("6170704D61736B");
			// Success and failure store two different ints, so a later reader of this preference
			// can tell the outcomes apart.
			int verification = value ? 0xFFFF : 0xFFFF0;
			
			Preferences.getInstance().setIntPref(pref, verification);
		}
		
		/**
		 * Used when the key is missing or too short. The outcome then depends only on the provider
		 * type being something other than Api.
		 */
		private static void fallbackVerify(String data) {
			storeVerification(AppConfig.getProviderType() != ProviderType.Api);
		}
		
		static void verify() {
			// Lower-casing with the default locale makes the checksum independent of the package
			// name's case.
			String bytes = AppBase.getInstance().getPackageName().toLowerCase(Locale.getDefault());
			
			short packageHash = checksum(bytes);
			String data = unshiftChars(AppConfig.getApiKey());
			// At least 16 characters are needed, because the hex pairs below are read up to index
			// 16 of the unshifted key.
			if (data == null || data.length() < 16) {
				fallbackVerify(bytes);				
				return;
			}
			
			byte[] dbytes = new byte[2];
			// The high byte is the XOR of the pairs at characters 4-6 and 6-8, and the low byte is
			// the XOR of the pairs at 12-14 and 14-16. For example, "1234" at 4-8 gives 0x12^0x34
			// = 0x26, and "abcd" at 12-16 gives 0xAB^0xCD = 0x66, so the hash is 0x2666 = 9830.
			dbytes[1] = (byte) (parseHexByte(data.substring(4, 6)) ^ parseHexByte(data.substring(6, 8)));
			dbytes[0] = (byte) (parseHexByte(data.substring(12, 14)) ^ parseHexByte(data.substring(14, 16)));
			// The & 0xFF keeps a negative low byte from sign-extending into the high byte. Any
			// sign bits above the high byte are dropped by the short cast in the comparison.
			int hash = ((dbytes[1] << 8) + (dbytes[0] & 0xFF));
			
			// Both sides are compared as shorts, so only their low 16 bits must match.
			storeVerification(((short)hash) == ((short)packageHash));
		}		
	}
	
	/**
	 * Static configuration holder. Every field keeps its initial default until loadConfig runs.
	 */
	public static class AppConfig {
		private static int uniqueId = 0;
		private static AppType appType = AppType.None;
		private static String databasePath, databaseFirst, databaseSecond, vtmVersion, appTag, storagePath, 
			defaultMap, apiKey, adventuresSortList, applicationId = "", versionName = "", buildType = "", flavor = "";
		private static boolean supportsRegion, supportsSigns, filterAdventures, noAdventures, goToMap, 
			mapAdditionalDownload, mapRegionDownload, mapOverrideRegionDownload, mapFirstDownload, supportsDatabase, fcmMailRequired, debug;
		private static String[] mapFilter;
		private static String[] licenseList;
		private static int libVersion, infoVersion, versionCode;
		private static ProviderType providerType;
		private static Sign.Type signType;
		/**
		 * TileServer holds only until loadConfig runs. That call sets Unknown when the MapFormat
		 * entry is missing or unmatched.
		 */
		private static MapFormat mapFormat = MapFormat.TileServer;
		private static String fcmAppId;
		
		private static int readCount = 0;
		
	    public static int getUniqueId() {
			return uniqueId;
		}
	    
	    public static AppType getAppType() {
			return appType;
		}
	    
	    public static String getAppTag() {
			return appTag;
		}
	    
	    public static boolean isSupportsRegion() {
			return supportsRegion;
		}
	    
	    public static boolean isSupportsSigns() {
			return supportsSigns;
		}
	    
	    public static ProviderType getProviderType() {
	    	return providerType;
	    }
	    
	    public static Sign.Type getSignType() {
			return signType;
		}
	    
	    public static MapFormat getMapFormat() {
			return mapFormat;
		}
	    
	    public static int getLibVersion() {
			return libVersion;
		}
	    
	    public static int getInfoVersion() {
			return infoVersion;
		}
	    
	    public static String[] getMapFilter() {
			return mapFilter;
		}
	    
	    public static String getDefaultMap() {
			return defaultMap;
		}
	    
	    public static boolean isFilterAdventures() {
			return filterAdventures;
		}
	    
	    public static String getDatabasePath() {
			return databasePath;
		}
	    
	    public static String getDatabaseFirst() {
			return databaseFirst;
		}

	    public static String getDatabaseSecond() {
			return databaseSecond;
		}
	    
	    public static boolean isMapFirstDownload() {
			return mapFirstDownload;
		}
	    
	    public static boolean isMapAdditionalDownload() {
			return mapAdditionalDownload;
		}
	    
	    public static boolean isMapRegionDownload() {
			return mapRegionDownload;
		}
	    
	    public static boolean isMapOverrideRegionDownload() {
			return mapOverrideRegionDownload;
		}
	    
	    private static String getApiKey() {
			return apiKey;
		}
	    
	    public static String getAdventuresSortList() {
	    	return adventuresSortList;
	    }
	    
	    /**
	     * Fills a null or empty path with the provider name for Sollerix or Ubicarta and keeps it.
	     * Other providers get the value unchanged.
	     */
	    public static String getStoragePath() {
	    	if (storagePath == null || storagePath.length() == 0) {
		    	if (providerType == ProviderType.Sollerix) {
		    		storagePath = ProviderType.Sollerix.getName();
		    	}
		    	else if (providerType == ProviderType.Ubicarta) {
		    		storagePath = ProviderType.Ubicarta.getName();
		    	}
	    	}
	    	
	    	return storagePath;
	    }
	    
	    public static String[] getLicenseList() {
			return licenseList;
		}
	    
	    public static boolean isSupportsDatabase() {
			return supportsDatabase;
		}
	    
	    public static boolean isNoAdventures() {
			return noAdventures;
		}
	    
	    public static boolean isGoToMap() {
			return goToMap;
		}
	    
	    public static String getFcmAppId() {
			return fcmAppId;
		}

	    public static boolean isFcmMailRequired() {
			return fcmMailRequired;
		}
	    
	    /**
	     * Reads each key from the app's build config class, falling back to the default class.
	     * Every field is overwritten, so a second call reloads everything. A missing key leaves a
	     * string null, a boolean false, an int 0 and an array empty.
	     */
	    public static void loadConfig() {
	    	AppBase activity = AppBase.getInstance();
	    	Class<?> buildConfig = activity.getBuildConfigClass();
	    	Class<?> defaultConfig = activity.getDefaultBuildConfigClass();
	    	
	    	databasePath = readString(buildConfig, defaultConfig, "DatabasePath");
			databaseFirst = readString(buildConfig, defaultConfig, "DatabaseFirst");
			databaseSecond = readString(buildConfig, defaultConfig, "DatabaseSecond");
			
			vtmVersion = readString(buildConfig, defaultConfig, "VtmVersion");
			providerType = ProviderType.fromName(readString(buildConfig, defaultConfig, "ApplicationProvider"));
			// The configured id is scaled by 100, so 7 becomes 700.
			uniqueId = readInt(buildConfig, defaultConfig, "ApplicationUniqueId") * 100;
			appType = AppType.fromName(readString(buildConfig, defaultConfig, "ApplicationType"));
			appTag = readString(buildConfig, defaultConfig, "ApplicationTag");
			supportsRegion = readBoolean(buildConfig, defaultConfig, "SupportsRegion");
			supportsSigns = readBoolean(buildConfig, defaultConfig, "SupportsSigns");
			signType = Sign.Type.fromName(readString(buildConfig, defaultConfig, "SignType"));
			mapFormat = MapFormat.fromName(readString(buildConfig, defaultConfig, "MapFormat"));
			libVersion = readInt(buildConfig, defaultConfig, "LibVersion");
			infoVersion = readInt(buildConfig, defaultConfig, "InfoVersion");
			
			mapFilter = readStringArray(buildConfig, defaultConfig, "MapFilter");
			defaultMap = readString(buildConfig, defaultConfig, "DefaultMap");
			filterAdventures = readBoolean(buildConfig, defaultConfig, "FilterAdventures");
			apiKey = readString(buildConfig, defaultConfig, "ApiKey");
			adventuresSortList = readString(buildConfig, defaultConfig, "AdventuresSortList");
			storagePath = readString(buildConfig, defaultConfig, "StoragePath");
			mapAdditionalDownload = readBoolean(buildConfig, defaultConfig, "MapAdditionalDownload");
			mapRegionDownload = readBoolean(buildConfig, defaultConfig, "MapRegionDownload");
			mapOverrideRegionDownload = readBoolean(buildConfig, defaultConfig, "MapOverrideRegionDownload");
			mapFirstDownload = readBoolean(buildConfig, defaultConfig, "MapFirstDownload");
			licenseList = readStringArray(buildConfig, defaultConfig, "LicenseList");
			supportsDatabase = readBoolean(buildConfig, defaultConfig, "SupportsDatabase");
			noAdventures = readBoolean(buildConfig, defaultConfig, "NoAdventures");
			goToMap = readBoolean(buildConfig, defaultConfig, "GoToMap");
			
			fcmAppId = readString(buildConfig, defaultConfig, "FcmAppId");
			fcmMailRequired = readBoolean(buildConfig, defaultConfig, "FcmMailRequired");
			
			Site.setXmlType(readString(buildConfig, defaultConfig, "SitesXmlType"));
			
			// These are the standard names of an Android BuildConfig class, read by the same
			// reflective fallback as the custom keys.
			applicationId = readString(buildConfig, defaultConfig, "APPLICATION_ID");
			versionCode = readInt(buildConfig, defaultConfig, "VERSION_CODE");
			versionName = readString(buildConfig, defaultConfig, "VERSION_NAME");
			debug = readBoolean(buildConfig, defaultConfig, "DEBUG");
			buildType = readString(buildConfig, defaultConfig, "BUILD_TYPE");
			flavor = readString(buildConfig, defaultConfig, "FLAVOR");
	    }
	    
	    /**
	     * With no filter loaded, or an empty one, every file is accepted. Otherwise the name must
	     * exactly equal a listed entry, case-sensitively. For example, the filter {"a.map",
	     * "b.map"} accepts "b.map" but rejects "B.map" and "dir/b.map".
	     */
	    public static boolean matchesMapFilter(String filename) {
			if (mapFilter == null || (mapFilter.length == 0))
				return true;
			
			for (String filter : mapFilter) {
				if (filter.equals(filename))
					return true;
			}
			
			return false;
		}
	    
	    /**
	     * Splits on commas without trimming, so "a, b" gives ["a", " b"], and split drops trailing
	     * empty items. A missing or empty value gives an empty array, never null.
	     */
	    private static String[] readStringArray(Class<?> buildConfig, Class<?> defConfig, String fieldName) {
	    	String result = readString(buildConfig, defConfig, fieldName);
	    	if (result == null || result.length() == 0)
	    		return new String[0];
	    	
	    	return result.split(",");
	    }
	    
	    /**
	     * A value that is not a String is turned into text with toString, so an Integer field
	     * holding 5 reads as "5".
	     */
	    private static String readString(Class<?> buildConfig, Class<?> defConfig, String fieldName) {
	    	Object result = readValue(buildConfig, defConfig, fieldName);
	    	if (result == null)
	    		return null;
	    	
	    	String str = "";
	    	if (result instanceof String) {
	    		str = (String)result;
	    		if (str.length() == 0)
	    			str = "";
	    	}
	    	else {
	    		try {
	    			str = result.toString();
	    		}
				catch (Exception x) {}
	    	}
	    	
			return str;
	    }
	    
	    /**
	     * The default class is consulted whenever the primary read yields null. That happens when
	     * the field is absent and also when it holds null.
	     */
	    private static Object readValue(Class<?> buildConfig, Class<?> defConfig, String fieldName) {
	    	Object result = readField(buildConfig, fieldName);
	    	if (result == null)
	    		result = readField(defConfig, fieldName);
	    	return result;
	    }
	    
	    /**
	     * Only a Boolean value counts, so a String field holding "true" still reads as false.
	     */
	    private static boolean readBoolean(Class<?> buildConfig, Class<?> defConfig, String fieldName) {
	    	Object result = readValue(buildConfig, defConfig, fieldName);
	    	if (result == null)
	    		return false;
	    	
	    	return (result instanceof Boolean) ? ((Boolean)result).booleanValue() : false;
	    }
	    
	    /**
	     * Only an Integer value counts, so a long or String field reads as 0.
	     */
	    private static int readInt(Class<?> buildConfig, Class<?> defConfig, String fieldName) {
	    	Object result = readValue(buildConfig, defConfig, fieldName);
	    	if (result == null)
	    		return 0;
	    	
	    	return (result instanceof Integer) ? ((Integer)result).intValue() : 0;
	    }

		/**
		 * getField sees only public fields, including inherited ones. get(null) succeeds only for
		 * static fields. Any reflection failure, or a null class, yields null instead of an
		 * exception.
		 */
		private static Object readField(Class<?> cls, String fieldName) {
	        Field field;
	        Object obj = null;
	        try {
	            if (cls != null) {
	                field = cls.getField(fieldName);
	                if (field != null) {
	                    obj = field.get(null);
	                }
	                
	                readCount++;
	            }
	        } 
	        catch (Exception x) {}
	        
	        return obj;
	    }
	}	
}
