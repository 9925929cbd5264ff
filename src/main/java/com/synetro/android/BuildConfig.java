package com.synetro.android;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.synetro.android.tripcast";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "tripcast";
  public static final int VERSION_CODE = 133;
  public static final String VERSION_NAME = "2.4.14";
}
