package org.telvirel.labelmaker;

/**
 * This class contains constants that indicate, among other things, whether the app is a debug
 * version or a release version.
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "org.telvirel.labelmaker";
  public static final String BUILD_TYPE = "debug";
  public static final String VERSION_NAME = "1.6";
  public static final int VERSION_CODE = 15;
}
