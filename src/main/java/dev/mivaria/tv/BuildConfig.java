package dev.mivaria.tv;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "dev.mivaria.tv.dev";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 27;
  public static final String VERSION_NAME = "1.9.8";
  public static final String UPDATE_CHANNEL = "stable";
}
