package com.zalroria.kplayer;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.zalroria.kplayer";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 15;
    public static final String VERSION_NAME = "1.1.15";
    public static final String BUILD_FLAVOR = "apk";
    public static final String BUILD_DATE = "03:07 AM 21/11/2026";
    public static final String FLAVOR = "apk";
}
