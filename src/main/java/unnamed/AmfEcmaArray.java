package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * An object with a 32-bit property count in front; the form onMetaData uses.
 */
public final class AmfEcmaArray extends AmfObject {

  public AmfEcmaArray(Map<String, AmfValue> properties) {
    super(properties);
  }

  @Override
  void write(DataOutputStream out) throws IOException {
    out.writeByte(8);
    out.writeInt(properties.size());
    writeProperties(out);
  }
}
