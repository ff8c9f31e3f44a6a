package sit.electronics.rd.proflameplus;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "sit.electronics.rd.proflameplus";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "2.0.54.350";
  public static final int VERSION_CODE = 54;
}
