package com.bralerix.rungame;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.bralerix.rungame";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1000000548;
  public static final String VERSION_NAME = "v2.0.2.8a-GA";
}
