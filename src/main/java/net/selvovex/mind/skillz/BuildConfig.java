package net.selvovex.mind.skillz;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "net.selvovex.mind.skillz";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 198;
    public static final String VERSION_NAME = "5.3.22";
}
