package com.calnoro.bl;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.calnoro.bl";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 2024040519;
  public static final String VERSION_NAME = "2024.04.0519";
}
