package com.fennero.audiocutter;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.fennero.audiocutter";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 172;
  public static final String VERSION_NAME = "1.4.18";
  public static final boolean IS_STABLE = true;
}
