package com.netease.insightar;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  @Deprecated
  public static final String APPLICATION_ID = "com.netease.insightar";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 133378;
  public static final String VERSION_NAME = "2.9.2";
  public static final String LIBRARY_PACKAGE_NAME = "com.netease.insightar";
}
