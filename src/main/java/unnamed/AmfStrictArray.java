/*
 * An AMF0 strict array: type marker 10, a 32-bit element count, then each element with its own
 * marker in list order; readAmfValue reads the count back as unsigned.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

public final class AmfStrictArray extends AmfValue {
  public final List<AmfValue> values;

  public AmfStrictArray(List<AmfValue> values) {
    this.values = values;
  }

  @Override
  void write(DataOutputStream out) throws IOException {
    out.writeByte(10);
    out.writeInt(values.size());
    for (AmfValue value : values) {
      value.write(out);
    }
  }

  @Override
  public String toString() {
    return values.toString();
  }
}
