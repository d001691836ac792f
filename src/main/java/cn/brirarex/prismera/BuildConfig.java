package cn.brirarex.prismera;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "cn.brirarex.prismera";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 4;
  public static final String VERSION_NAME = "1.3";
  public static final String UPDATE_INFO_URL = "https://updates.example/prismera/android/version.json";
}
