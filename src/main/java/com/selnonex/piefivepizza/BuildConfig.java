package com.selnonex.piefivepizza;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.selnonex.piefivepizza";
  public static final String BUILD_TYPE = "release";
  public static final String SECRET_KEY = "YOUR_SECRET_KEY";
  public static final String CLIENT_ID = "YOUR_CLIENT_ID";
  public static final int VERSION_CODE = 22;
  public static final String VERSION_NAME = "2.3";
}
