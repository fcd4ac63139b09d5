package com.quatera.talkonlinepanel;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.quatera.talkonlinepanel";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "panel";
  public static final int VERSION_CODE = 315000000;
  public static final String VERSION_NAME = "3.1.5";
  public static final String SENSIC_PID = "";
  public static final String CLIENT_COUNTRY = "us";
  public static final String SENSIC_P_PARAM = "";
  public static final boolean SENSIC_TRY_HHID_SPLIT = false;
}
