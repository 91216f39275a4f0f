/*
 * Fixes BUFFER_SIZE once, at class load, from Util.SDK_INT.
 */
package unnamed;

public final class BufferSizes {

  public static final int BUFFER_SIZE = (Util.SDK_INT < 23) ? 1020 : 6396;

}
