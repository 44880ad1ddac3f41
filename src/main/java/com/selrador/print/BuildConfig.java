package com.selrador.print;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.selrador.print";
  public static final String BUILD_TYPE = "release";
}
