package com.norroren.godsandglory;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.norroren.godsandglory";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "defaultPackageName";
  public static final int VERSION_CODE = 17790;
  public static final String VERSION_NAME = "6.1.1";
}
