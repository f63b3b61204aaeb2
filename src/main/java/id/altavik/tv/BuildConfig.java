package id.altavik.tv;

public final class BuildConfig {
    public static final String APPLICATION_ID = "id.altavik.tv";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 7;
    public static final String VERSION_NAME = "1.0.6";

    public static final String BASE_URL = "https://app.tvportal.example";
    public static final String REGISTER_URL = "https://app.tvportal.example/register";
}
