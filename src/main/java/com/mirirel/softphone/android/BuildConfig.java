package com.mirirel.softphone.android;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.mirirel.softphone.android";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "4.2.3";
  public static final int VERSION_CODE = 1641705;
}
