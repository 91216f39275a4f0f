/*
 * An AMF0 anonymous object: write puts type marker 3 before the property list, and AmfEcmaArray
 * reuses writeProperties after its own marker and count.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Named properties in order, closed by an empty name and the object end marker 9.
 */
public class AmfObject extends AmfValue {
  public final Map<String, AmfValue> properties;

  public AmfObject(Map<String, AmfValue> properties) {
    this.properties = properties;
  }

  @Override
  void write(DataOutputStream out) throws IOException {
    out.writeByte(3);
    writeProperties(out);
  }

  /**
   * Each property is written as a length-prefixed UTF-8 name and then the value with its own
   * marker, in the map's iteration order; the LinkedHashMap that readProperties builds keeps the
   * order in which the properties were read.
   */
  final void writeProperties(DataOutputStream out) throws IOException {
    for (Map.Entry<String, AmfValue> property : properties.entrySet()) {
      AmfString.writeUtf8(out, property.getKey());
      property.getValue().write(out);
    }
    // A zero-length name and marker 9 end the list; readAmfValue answers null for the 9, and
    // readProperties stops there.
    out.writeShort(0);
    out.writeByte(9);
  }

  @Override
  public String toString() {
    return properties.toString();
  }
}
