package pl.tallatix.mwd;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "pl.tallatix.mdw";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "pl";
  public static final int VERSION_CODE = 190600;
  public static final String VERSION_NAME = "1.9.6";
}
