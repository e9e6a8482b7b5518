package com.renmevel.ashley;

public final class BuildConfig {
   public static final String APPLICATION_ID = "com.zenvavo.ashley3415";
   public static final String BUILD_TYPE = "release";
   public static final String FLAVOR = "Ashley3415";
   public static final int VERSION_CODE = 57;
   public static final String VERSION_NAME = "10.4.6";
   public static final boolean DEBUG = false;
}
