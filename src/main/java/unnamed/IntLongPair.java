/*
 * Immutable pair of an int and a long; the package constructor ignores its byte argument.
 */
package unnamed;

final class IntLongPair {
  final int intValue;
  final long longValue;

  IntLongPair(int intValue, long longValue, byte ignored) {
    this(intValue, longValue);
  }

  private IntLongPair(int intValue, long longValue) {
    this.intValue = intValue;
    this.longValue = longValue;
  }
}
