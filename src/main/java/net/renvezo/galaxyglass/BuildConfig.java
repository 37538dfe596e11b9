package net.renvezo.galaxyglass;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "net.renvezo.galaxyglass";

  public static final String BUILD_TYPE = "release";

  public static final int VERSION_CODE = 75;

  public static final String VERSION_NAME = "0.4.51";
}
