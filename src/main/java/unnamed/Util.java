package unnamed;

public final class Util {

  /**
   * The device's SDK level; 0 where android.os.Build cannot be read, as on a plain JVM.
   */
  public static final int SDK_INT = sdkInt();

  private Util() {
  }

  private static int sdkInt() {
    try {
      return android.os.Build.VERSION.SDK_INT;
    } catch (LinkageError e) {
      return 0;
    }
  }
}
