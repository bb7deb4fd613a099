package com.caldelin.flightlog;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.caldelin.flightlog";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 11302;
  public static final String VERSION_NAME = "1.13.2";
}
