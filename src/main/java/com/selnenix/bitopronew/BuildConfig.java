package com.selnenix.bitopronew;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.selnenix.bitopronew";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final String FLAVOR = "production";
  public static final String LATEST_PRICE_API = "https://mobile-api.exchange.example/v5/price/list";
  public static final String USER_EMID = "USER_EMID";
  public static final int VERSION_CODE = 1710493260;
  public static final String VERSION_NAME = "1.3.5";
}
