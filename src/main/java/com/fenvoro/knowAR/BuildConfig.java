package com.fenvoro.knowAR;

/**
 * 自动生成的BuildConfig，不能直接更改
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.fenvoro.knowAR";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1097;
  public static final String VERSION_NAME = "1.0.5";
}
