package app.sylavo;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "app.sylavo";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "full";
  public static final int VERSION_CODE = 2;
  public static final String VERSION_NAME = "2.0-full";
  public static final boolean FULL = true;
  public static final boolean ADBLOCK = true;
}
