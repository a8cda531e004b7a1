/*
 * Process-wide application base that keeps static state shared by activities and services: the
 * instance, the lazily built config, the current activity, the last track point and a cached
 * registration state. The constructor stores the instance so that static accessors work. getConfig
 * runs init on first use, and init builds the config and then sets up preferences, storage,
 * tracking, database, services and the controller in a fixed order, only once per process.
 * Subclasses supply the build config, the service classes and the map regions. These drive the
 * main and tile download intents and the tile source name. Locale handling applies the language
 * preference to the default locale and to the resources.
 */
package sollerix.lib;

import sollerix.lib.control.AppController;
import sollerix.lib.controls.VerticalTextView;
import sollerix.lib.database.AdventureTable;
import sollerix.lib.database.DatabaseManager;
import sollerix.lib.download.TileDownloadService;
import sollerix.lib.fcm.DeviceRegistrar;
import sollerix.lib.hooks.ActivityHooks;
import sollerix.lib.logging.FileLogger;
import sollerix.lib.maps.data.adventures.tasks.AdventureTasks;
import sollerix.lib.maps.map.MapRegion;
import sollerix.lib.maps.map.VectorMapSource;
import sollerix.lib.settings.Preferences;
import sollerix.lib.sites.Site;
import sollerix.lib.init.AppInitializer;
import sollerix.lib.files.Storage;
import sollerix.lib.theme2.ThemeList;
import sollerix.lib.tracking.LocationSharer;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.TrackingData;
import sollerix.lib.tracking.TrackingService;
import sollerix.lib.tracking.TrailSigns;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Handler;
import android.support.multidex.MultiDex;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import org.oscim.core.e;

public abstract class AppBase extends Application {

    /**
     * Set by the constructor, so static helpers such as getAppContext, hasGps and
     * setServiceRunning work only after Android has created the application.
     */
    private static AppBase instance;
    /**
     * Stays null until init creates it; init skips its whole setup block once this is set.
     */
    private static AppInfo config;
    private static Activity currentActivity;
    private static TrackPoint lastTrackPoint;
    private static boolean vendorApp;
    private static boolean started = false;
    private static Shared.AppActivityType activityType = Shared.AppActivityType.None;
    /**
     * -1 means not yet computed, 0 not registered and 1 registered; isRegistered fills it in, and
     * resetRegistrationState returns it to -1.
     */
    private static int selfGuidedState = -1;

    protected AdventureProvider appServices;
    private AppPlugin dataStore;
    private AppController controller;
    private FileLogger logger;
    /**
     * Simple class names collected by recordClassName; duplicates are kept, so clearCaches may
     * reset the same name more than once.
     */
    private ArrayList<String> recordedClassNames;
    /**
     * System language captured in init before any override; it is used when the language
     * preference is "sys".
     */
    private String localeLanguage = "";
    /**
     * Stays true until init copies Shared.AppConfig.isSupportsRegion into it.
     */
    private boolean featureEnabled = true;

    public AppBase() {
        instance = this;
    }

    public abstract Class<?> getBuildConfigClass();

    /**
     * Creates the list on first use and returns the same simple name that clearCaches later uses
     * as the preference key for list index and expansion.
     */
    public String recordClassName(Object object) {
        if (recordedClassNames == null) {
            recordedClassNames = new ArrayList<>();
        }
        String name = object.getClass().getSimpleName();
        recordedClassNames.add(name);
        return (name);
    }

    public void onVerticalTextCreated(VerticalTextView control) {
    }

    public static String getAppId() {
        return (config.getDataDir());
    }

    public static void reset() {
    }

    /**
     * Turns off start-up help, sets the legend page to 0 and, for each recorded name, sets the
     * list index and expanded state to 0, then requests a garbage collection. It is reached only
     * through scheduleClearCaches.
     */
    private void clearCaches() {
        Preferences.getInstance().setShowStartUpHelpInstance(false);
        Preferences.getInstance().setLegendSelectedPage(0);
        if (recordedClassNames != null) {
            Preferences p = Preferences.getInstance();
            for (String name : recordedClassNames) {
                p.setListItemIndex(name, 0);
                p.setListItemExpanded(name, 0, 0);
            }
        }
        try {
            System.gc();
        } catch (Exception ex) {
            // don't care
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex must be installed here, before classes from secondary dex files are loaded.
        MultiDex.install(this);
    }

    public static void setActivityType(Shared.AppActivityType type) {
        AppBase.activityType = type;
    }

    public static void setLastTrackPoint(TrackPoint point) {
        lastTrackPoint = point;
    }

    public static void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }

    public static void setServiceRunning(Intent service, boolean start) {
        if (start) {
            instance.startService(service);
        } else {
            instance.stopService(service);
        }
    }

    public static void setStarted(boolean value) {
        started = value;
    }

    /**
     * A plain prefix match: with a package name "a.b", the names "a.b", "a.b.c" and also "a.bc"
     * all match.
     */
    public static boolean isOwnPackage(String packageName) {
        return (packageName.startsWith(config.getPackageName()));
    }

    /**
     * The locale is applied before detectLocaleFlags runs.
     */
    private void applySettings(boolean initial) {
        updateLocale(initial);
        Preferences.getInstance().detectLocaleFlags();
    }

    private void updateLocale(boolean initial) {
        final String language = Preferences.getInstance().getAppLanguage();

        // with the system language the initial call keeps the current locale
        if (!language.equals("sys") || !initial) {
            // For "sys" this restores the language captured in init. For example, preference "de"
            // gives Locale("de"), and "sys" on refreshLocale gives Locale(localeLanguage).
            Locale locale = language.equals("sys") ? new Locale(localeLanguage) : new Locale(language);

            // Both the default locale and the resource configuration are changed, so
            // Locale.getDefault(), which getTileSourceName reads, and the loaded strings follow
            // the preference.
            Locale.setDefault(locale);
            final Resources resources = super.getBaseContext().getResources();
            final Configuration config = resources.getConfiguration();
            config.locale = locale;
            resources.updateConfiguration(config, resources.getDisplayMetrics());
        }
    }

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    public static AppBase getInstance() {
        return instance;
    }

    public static Display getDefaultDisplay2() {
        WindowManager wm = (WindowManager) getInstance().getSystemService(Context.WINDOW_SERVICE);
        return (wm.getDefaultDisplay());
    }

    public static Activity getCurrentActivity() {
        return (currentActivity);
    }

    public static boolean isStarted() {
        return (started);
    }

    public static Shared.AppActivityType getActivityType() {
        return (activityType);
    }

    public static AppInfo getConfig() {
        if (config == null) {
            // init creates config, so after this call config is set.
            instance.init();
        }
        return (config);
    }

    /**
     * Apps that are not SelfGuided always count as registered. SelfGuided ones count only with a
     * non-empty topo guide mail: a null or empty mail gives 0, so the result is false. The answer
     * is cached until resetRegistrationState.
     */
    public static boolean isRegistered() {
        if (selfGuidedState < 0) {
            if (getConfig().getAppType() == Shared.AppType.SelfGuided) {
                String mail = Preferences.getInstance().getTopoGuideMail();
                selfGuidedState = mail != null && mail.length() != 0 ? 1 : 0;
            } else {
                selfGuidedState = 1;
            }
        }
        return (selfGuidedState == 1);
    }

    public static void resetRegistrationState() {
        selfGuidedState = -1;
    }

    public static TrackPoint getLastTrackPoint() {
        return lastTrackPoint;
    }

    public static boolean isVendorApp() {
        return vendorApp;
    }

    /**
     * This app runs on its own; it is never loaded into another app as a plugin.
     */
    public static boolean isPlugin() {
        return false;
    }

    public static boolean isMainApp() {
        return !isPlugin();
    }

    public static boolean hasGps() {
        return instance.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
    }

    public boolean isActivityTypesEnabled() {
        return true;
    }

    public void loadPreferences() {
        Preferences.initialize(this);
    }

    /**
     * The default provider is AppInfoEntry; init calls this after the database is set up, and
     * subclasses may replace it.
     */
    public void initServices() {
         appServices = new AppInfoEntry();
    }

    Class<?> getDefaultBuildConfigClass() {
        return BuildConfig.class;
    }

    public AdventureProvider getServices() {
        return appServices;
    }

    public boolean isFeatureEnabled() {
        return (featureEnabled);
    }

    public AppController getController() {
        return (controller);
    }

    public boolean isAllowed(String packageName) {
        return (true);
    }

    public int getStartIcon() {
        return (R.drawable.ic_start_adventures);
    }

    public int getStartStringId() {
        return (0);
    }

    public float getDefaultSize() {
        return (30.0F);
    }

    /**
     * Passes true only when the default locale language is "el".
     */
    public String getTileSourceName() {
        final boolean greek = Locale.getDefault().getLanguage().equals("el");
        return (getTileSourceFor(greek));
    }

    /**
     * Greece takes precedence over France when both regions are listed. With {Greece}, greek true
     * gives "tn_gr" and false gives "tn_en"; {France} gives "outdoors"; an empty array or other
     * regions give "osm".
     */
    public String getTileSourceFor(boolean greek) {
        MapRegion[] regions = getMapRegions();

        boolean greece = false;
        boolean france = false;

        for (MapRegion region : regions) {
            if (region == MapRegion.Greece) {
                greece = true;
            }
            if (region == MapRegion.France) {
                france = true;
            }
        }

        if (greece) {
            final String ISO = "gr";

            return ("tn_" + (greek ? ISO : "en"));
        }
        if (france) {
            return ("outdoors");
        }
        return ("osm");
    }

    public abstract MapRegion[] getMapRegions();

    public String getStoragePath() {
        return (null);
    }

    public void onActivityStart(Activity activity) {
    }

    public void onActivityStop(Activity activity) {
    }

    public DeviceRegistrar getFcmHelper() {
        return (new DeviceRegistrar());
    }

    public void refreshLocale() {
        applySettings(false);
    }

    @Override
    public void onConfigurationChanged(Configuration c) {
        super.onConfigurationChanged(c);
        // Passing true means that with "sys" the system's new locale is kept, while a fixed
        // language is applied again over the new configuration.
        updateLocale(true);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    public boolean usesNotifications() {
        return false;
    }

    /**
     * Created once on first request through createDataStore, which subclasses may override.
     */
    public AppPlugin getDataStore() {
        if (dataStore == null) {
            dataStore = createDataStore();
        }
        return (dataStore);
    }

    protected AppPlugin createDataStore() {
        return new AppPlugin();
    }

    public boolean hasAllFlags() {
        // True only when the low 8 bits of the mask are all set: 0x1FF gives true, 0xFE gives
        // false.
        return (Preferences.getInstance().getAppMask() & 0xFF) == 0xFF;
    }

    public e createMapPosition() {
        return new e();
    }

    public Intent getMainIntent() {
        return new Intent(this, getAdventureServiceClass());
    }

    public abstract Class<?> getAdventureServiceClass();

    public Intent getTrackingIntent() {
        return new Intent(this, TrackingService.class);
    }

    public Intent getTileDownloadIntent() {
        final Intent intent = new Intent(this, getTileDownloadServiceClass());

        // A download that is already running is stopped with this same intent before the intent is
        // returned.
        if (TileDownloadService.isRunning()) {
            super.stopService(intent);
        }
        return (intent);
    }

    public abstract Class<?> getTileDownloadServiceClass();

    public Site createDefaultSite() {
        return new Site();
    }

    public FileLogger getLogger() {
        if (logger == null) {
            // The path depends on Storage, so it works only after Storage.init; init calls that
            // before getLogger.
            logger = new FileLogger(this, Storage.getRootDirectory() + File.separator + "log", false);
        }
        return (logger);
    }

    public void scheduleClearCaches() {
        // new Handler() binds to the calling thread's looper, so this must be called on a thread
        // that has one. clearCaches runs after 1000 ms.
        new Handler().postDelayed(new Runnable() {
                                      @Override
                                      public void run() {
                                          clearCaches();
                                      }
                                  },
                1000);
    }

    public void onInitialized() {
    }

    public boolean isCustomVersion() {
        return (false);
    }

    public void init() {
        org.oscim.android.a_2.a(this);
        // This line and the one above run on every call; everything below runs only while config
        // is still null.
        ThemeList.init(this);

        if (config == null) {
            localeLanguage = Locale.getDefault().getLanguage();
            config = new AppInfo(this);

            final String applicationId = config.getPackageName();
            int ix = applicationId.indexOf(".");
            // Only the first segment is checked: "sollerix.x" gives "sollerix" and counts as
            // vendor; an id without a dot is compared whole.
            String prefix = ix > 0 ? applicationId.substring(0, ix) : applicationId;
            vendorApp = prefix.equals("sollerix") || prefix.equals("ubicarta");

            ActivityHooks.init();
            // Preferences must be ready before the map path check and applySettings below, which
            // both read them.
            Preferences.initialize(this);
            AppInitializer.init(this);
            Storage.init(this, Shared.AppConfig.getStoragePath());
            // Until the user picks a map folder, the maps go to the app's storage.
            if (Preferences.getActiveMapPath().length() == 0) {
                // For example, this gives "<root>/maps/", with a trailing separator.
                Preferences.setActiveMapPath(Storage.getRootDirectory() + File.separator + "maps" + File.separator);
            }
            TrackingData.init(this);
            VectorMapSource.loadSettings();
            // initial is true, so with "sys" the locale is left as it is at start.
            applySettings(true);
            DebugConfig.load();
            TrailSigns.loadSigns(this);
            featureEnabled = Shared.AppConfig.isSupportsRegion();
            // Uncaught exceptions from any thread go to the file logger, whose path needs Storage
            // from above.
            Thread.setDefaultUncaughtExceptionHandler(getLogger());
            DatabaseManager.init(this);
            AdventureTable.checkSetup();
            initServices();
            // Created after initServices, near the end of setup.
            controller = new AppController();
            AdventureTasks.init();
            LocationSharer.load();
        }
    }
}
