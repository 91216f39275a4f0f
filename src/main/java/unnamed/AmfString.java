package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public final class AmfString extends AmfValue {
  public final String value;

  public AmfString(String value) {
    this.value = value;
  }

  @Override
  void write(DataOutputStream out) throws IOException {
    out.writeByte(2);
    writeUtf8(out, value);
  }

  // A 16-bit length and the UTF-8 bytes, as AMF0 writes strings and property names.
  static void writeUtf8(DataOutputStream out, String s) throws IOException {
    final byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
    out.writeShort(bytes.length);
    out.write(bytes);
  }

  @Override
  public String toString() {
    return value;
  }
}
