/*
 * An AMF0 boolean: it is written as type marker 1 and then one byte, which DataOutputStream sets
 * to 1 for true and 0 for false.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

public final class AmfBoolean extends AmfValue {
  public final boolean value;

  public AmfBoolean(boolean value) {
    this.value = value;
  }

  @Override
  void write(DataOutputStream out) throws IOException {
    out.writeByte(1);
    out.writeBoolean(value);
  }

  @Override
  public String toString() {
    return String.valueOf(value);
  }
}
