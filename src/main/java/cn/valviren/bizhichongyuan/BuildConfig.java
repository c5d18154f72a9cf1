package cn.valviren.bizhichongyuan;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "cn.valviren.bizhichongyuan";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1000000;
  public static final String VERSION_NAME = "1.0.0";

  public static final String BASE_URL = "https://app.example";
  public static final String URL_PRIVACY = "https://app.example/agreement/privacy.html";
  public static final String URL_AGREEMENT = "https://app.example/agreement/agreement.html";
  public static final String URL_SDK_LIST = "https://app.example/agreement/sdk.html";
  public static final String URL_VERSION_CHECK = "https://app.example/upload/update/version.json";
  public static final String URL_SHARE_HOME = "https://app.example/";
  public static final String URL_PROTOCOL_VERSION = "https://app.example/version.json";
  public static final String ADS_PROVIDER = "GROMORE";
  public static final boolean ADS_SDK_DEBUG = false;
  public static final boolean ADS_MOCK = false;
}
