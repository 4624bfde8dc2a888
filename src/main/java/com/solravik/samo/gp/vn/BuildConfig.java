package com.solravik.samo.gp.vn;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.solravik.samo.gp.vn";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.0.31.30";
  public static final int VERSION_CODE = 1003130;
}
