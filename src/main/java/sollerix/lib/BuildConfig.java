package sollerix.lib;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "sollerix.lib";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = -1;
  public static final String VERSION_NAME = "";
  public static final String DatabasePath = "adventures";
  public static final String DatabaseFirst = "adventures";
  public static final String DatabaseSecond = "signs";
  public static final String MapFilter = "";
  public static final String ApplicationTag = "";
  public static final String FcmAppId = "YOUR_FCM_APP_ID";
  public static final boolean FcmMailRequired = true;
  public static final int InfoVersion = 2;
  public static final String MapFormat = "tileserver";
  public static final String DefaultMap = "";
  public static final boolean MapRegionDownload = false;
  public static final boolean MapFirstDownload = true;
  public static final boolean MapAdditionalDownload = true;
  public static final boolean MapOverrideRegionDownload = false;
  public static final String StoragePath = "";
  public static final boolean NoAdventures = false;
  public static final boolean FilterAdventures = true;
  public static final String ApiKey = "";
  public static final String ApplicationProvider = "";
  public static final String SignType = "Simple";
  public static final String LicenseList = "";
  public static final String VtmVersion = "0.8.0";
  public static final String AdventuresSortList = "";
  public static final boolean SupportsDatabase = true;
  public static final boolean SupportsRegion = true;
  public static final boolean SupportsSigns = false;
  public static final int LibVersion = 32;
  public static final String ApplicationType = "root";
  public static final boolean GoToMap = false;
  public static final int ApplicationUniqueId = 0;
  public static final String SitesXmlType = "normal";
}
