package sollerix.adventures.peloponnese_region;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "sollerix.adventures.peloponnese_region_demo";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "demo";
  public static final int VERSION_CODE = 25;
  public static final String VERSION_NAME = "3.4";
  public static final String ApplicationTag = "peloponnese_region_demo";
  public static final String ApplicationProvider = "sollerix";
  public static final String ApplicationType = "adventures";
  public static final int ApplicationUniqueId = 23;
}
