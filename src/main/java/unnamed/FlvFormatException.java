/*
 * FormatException for malformed FLV data, such as FlvHeader's signature check; FlvInputStream
 * rethrows it as IOException.
 */
package unnamed;

public final class FlvFormatException extends errors.FormatException {
  private static final long serialVersionUID = -8517711661935465400L;

  public FlvFormatException() {
    super();
  }

  public FlvFormatException(String msg) {
    super(msg);
  }
}
