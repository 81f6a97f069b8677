package pl.meldador.intercom;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "pl.meldador.intercom";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0.0";
  public static final String PRIVACY_URL_EN = "https://appmaker.example/intercom-app/privacy-en";
  public static final String PRIVACY_URL_PL = "https://appmaker.example/intercom-app/privacy-pl";
  public static final String SUPPORT_URL = "https://appmaker.example/intercom-app/support";
  public static final String TERMS_URL_EN = "https://appmaker.example/intercom-app/terms-en";
  public static final String TERMS_URL_PL = "https://appmaker.example/intercom-app/terms-pl";
}
