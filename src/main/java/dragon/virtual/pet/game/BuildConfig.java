package dragon.virtual.pet.game;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "dragon.virtual.pet.game";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1399;
  public static final String VERSION_NAME = "2.3.0.0";
}
