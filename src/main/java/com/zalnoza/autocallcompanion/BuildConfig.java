package com.zalnoza.autocallcompanion;

/**
 * Auto-generated build metadata.
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.zalnoza.autocallcompanion";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 7;
    public static final String VERSION_NAME = "0.7.0";
    public static final String BUILD_TIME = "2026-05-21 18:51";
}
