package com.dorlaro.multicode;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final String APPLICATION_ID = "com.dorlaro.multicode";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "universal";
  public static final int VERSION_CODE = 5;
  public static final String VERSION_NAME = "5.0";
  public static final boolean DEBUG = false;
}
