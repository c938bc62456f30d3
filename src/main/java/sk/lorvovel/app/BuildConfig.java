package sk.lorvovel.app;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "sk.lorvovel.app";
  public static final String BUILD_TYPE = "debug";
  public static final String VERSION_NAME = "v1.2.22 (5e3caac)";
  public static final int VERSION_CODE = 22;
  public static final int BUILD_NUMBER = 22;
  public static final String GIT_HASH = "5e3caac";
}
