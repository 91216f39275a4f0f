package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * An AMF0 value. Two values are equal when their encodings are.
 */
public abstract class AmfValue {

  // Writes the type marker and then the value.
  abstract void write(DataOutputStream out) throws IOException;

  public final byte[] encode() {
    final ByteArrayOutputStream baos = new ByteArrayOutputStream();
    try {
      write(new DataOutputStream(baos));
    } catch (IOException e) {
      // Cannot happen in memory.
      throw new AssertionError(e);
    }
    return baos.toByteArray();
  }

  /**
   * A deep copy, read back from the encoding.
   */
  public final AmfValue copy() {
    try {
      return FlvFormat.readAmfValue(new DataInputStream(new ByteArrayInputStream(encode())));
    } catch (IOException | FlvFormatException e) {
      throw new AssertionError(e);
    }
  }

  @Override
  public final boolean equals(Object object) {
    return object instanceof AmfValue && Arrays.equals(encode(), ((AmfValue) object).encode());
  }

  @Override
  public final int hashCode() {
    return Arrays.hashCode(encode());
  }
}
