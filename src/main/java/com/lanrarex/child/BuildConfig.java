package com.lanrarex.child;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.lanrarex.child";

  public static final String BUILD_TYPE = "release";

  public static final String VERSION_NAME = "2026.12.14-1649";

  public static final int VERSION_CODE = 612141649;

  public static final boolean DEBUG = false;
}
