package com.velmera.dyflexis;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "com.velmera.eijsync";

  public static final String BUILD_TYPE = "release";

  public static final String FLAVOR = "booq";

  public static final int VERSION_CODE = 1658909529;

  public static final String VERSION_NAME = "2022.07.25";
}
