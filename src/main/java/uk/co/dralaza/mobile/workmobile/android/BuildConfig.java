package uk.co.dralaza.mobile.workmobile.android;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "uk.co.dralaza.mobile.workmobile.android";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "WorkMobile";
  public static final int VERSION_CODE = 18743;
  public static final String VERSION_NAME = "1.110.18743";
}
