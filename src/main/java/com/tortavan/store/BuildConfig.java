package com.tortavan.store;

public final class BuildConfig {
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String APP_ROLE = "shopping";
    public static final String FLAVOR = APP_ROLE;
    public static final String APPLICATION_ID = "com.tortavan.store.shopping";
    public static final int VERSION_CODE = 2;
    public static final String VERSION_NAME = "0.2.0";
    public static final String API_BASE_URL = "https://www.updates.example/api/v1";
}
