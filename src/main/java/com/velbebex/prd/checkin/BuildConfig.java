package com.velbebex.prd.checkin;

public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean("true");
    public final static String APPLICATION_ID = "com.velbebex.prd.checkin";
    public final static String BUILD_TYPE = "debug";
    public final static String FLAVOR = "";
    public final static int VERSION_CODE = 30;
    public final static String VERSION_NAME = "4.5.1.0";
}
