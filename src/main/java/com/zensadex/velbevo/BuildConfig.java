package com.zensadex.velbevo;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.zensadex.velbevo";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "master";
    public static final int VERSION_CODE = 5;
    public static final String VERSION_NAME = "3.0.5";
}
