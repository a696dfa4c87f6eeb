package com.evtenia.SchemataCAD_viewer;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.evtenia.SchemataCAD_viewer";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 284;
  public static final String VERSION_NAME = "23.2.2.0 - 2/2025";
}
