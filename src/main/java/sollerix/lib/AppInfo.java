/*
 * Takes a snapshot of the running app's identity and configuration when it is constructed. The
 * package name, data tag, display name, type, library level, sign support and map format come from
 * Shared.AppConfig, and the version name and code come from the package manager. The values are
 * fixed once built, and the getters only return them.
 */
package sollerix.lib;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Informational data about an app
 */
public class AppInfo {
	private String packageName;
	private String dataDir;
	private String appName;
	private Shared.AppType appType;
	private int mapLevel = 0;
	private int versionCode = 0;
	private String versionName;
	private boolean enabled = false;
    private Shared.MapFormat mapFormat;

	public AppInfo(Context context) {
		// Called first so that every AppConfig getter below reads initialised values.
		Shared.initAppConfig();

		packageName = context.getPackageName();
        dataDir = Shared.AppConfig.getAppTag();

		appName = context.getResources().getString(R.string.app_name);
		appType = Shared.AppConfig.getAppType();
		mapLevel = Shared.AppConfig.getLibVersion();

		// enabled follows the sign-support flag of the app config.
		enabled = Shared.AppConfig.isSupportsSigns();

        mapFormat = Shared.AppConfig.getMapFormat();

		// If the package cannot be found, versionName stays null and versionCode stays 0.
		try {
			PackageInfo info;
			info = context.getPackageManager().getPackageInfo(packageName,0);
			versionName = info.versionName;
			versionCode = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}

		Shared.verifyProvider();
	}

	public Shared.AppType getAppType() {
		return appType;
	}

	public int getMapLevel() {
		return mapLevel;
	}

	public int getVersionCode() {
		return versionCode;
	}

	public String getVersionName() {
		return versionName;
	}

	public String getAppName() {
		return appName;
	}

	public String getDataDir() {
		return dataDir;
	}

	public String getPackageName() {
		return packageName;
	}

	/**
	 * Always returns an empty string.
	 */
	public String getSubtitle() {
        String result = "";
		return result;
	}

    public Shared.MapFormat getMapFormat() {
        return mapFormat;
    }

    public boolean isEnabled() {
		return enabled;
	}

}
