package win.evilfox.navis;

public final class BuildConfig {
  
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "win.evilfox.navis.debug";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 2080001;
  public static final String VERSION_NAME = "2.8.0+1-debug";
}
