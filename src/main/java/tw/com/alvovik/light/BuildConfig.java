package tw.com.alvovik.light;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "de.ledxon.Colourbeam";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "Eyeconex_Home";
  public static final int VERSION_CODE = 25;
  public static final String VERSION_NAME = "0.21";
}
