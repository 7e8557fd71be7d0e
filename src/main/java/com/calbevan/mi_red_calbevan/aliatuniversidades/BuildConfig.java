package com.calbevan.mi_red_calbevan.aliatuniversidades;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.calbevan.mi_red_calbevan.aliatuniversidades";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "8.5.0";
  public static final int VERSION_CODE = 850;
}
