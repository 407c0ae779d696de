package com.dorrotor.ypn;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dorrotor.ypn";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1278;
  public static final String VERSION_NAME = "3.1.8";
  public static final String UTSVersion = "39303732414331";
  public static final String OAK = "YOUR_OAK";
}
