package com.norroro.android;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.norroro.androidtv.app";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "tv";
  public static final int VERSION_CODE = 23;
  public static final String VERSION_NAME = "0.3.5";
  public static final Boolean IS_RELEASE = true;
  public static final boolean IS_TV_DEVICE = true;
}
