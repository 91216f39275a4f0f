/*
 * The AMF0 null: only type marker 5 is written, with no bytes after it.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

public final class AmfNull extends AmfValue {

  @Override
  void write(DataOutputStream out) throws IOException {
    out.writeByte(5);
  }

  @Override
  public String toString() {
    return "null";
  }
}
