package unnamed;

import java.io.ByteArrayOutputStream;

/**
 * What readHeader and readBody are handed; each format gives it its own type. It keeps the bytes
 * that they hand on, in order.
 */
public abstract class DataSource {
  private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

  public void write(byte[] data) {
    bytes.write(data, 0, data.length);
  }

  public byte[] toByteArray() {
    return bytes.toByteArray();
  }
}
