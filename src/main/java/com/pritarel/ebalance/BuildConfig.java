package com.pritarel.ebalance;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.pritarel.ebalance";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "vson";
  public static final int VERSION_CODE = 4;
  public static final String VERSION_NAME = "1.3";
  public static final boolean DEBUG_MODE = false;
}
