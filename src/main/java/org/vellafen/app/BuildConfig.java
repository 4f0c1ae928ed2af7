package org.vellafen.app;

/** Build constants for the "en" product flavor. */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "org.vellafen.app";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "en";
  public static final int VERSION_CODE = 1000022;
  public static final String VERSION_NAME = "1.0.0.22";
}
