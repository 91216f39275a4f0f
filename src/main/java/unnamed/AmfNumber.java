/*
 * An AMF0 number: type marker 0, then the value as an 8-byte big-endian IEEE 754 double, as
 * DataOutputStream writes it.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

public final class AmfNumber extends AmfValue {
  public final double value;

  public AmfNumber(double value) {
    this.value = value;
  }

  @Override
  void write(DataOutputStream out) throws IOException {
    out.writeByte(0);
    out.writeDouble(value);
  }

  @Override
  public String toString() {
    return String.valueOf(value);
  }
}
