/*
 * Static helpers for the 24-bit data size in an FLV tag header and for reading AMF0 values.
 * readAmfValue dispatches on the type marker and recurses, through readProperties for objects and
 * ECMA arrays and through itself for strict array elements. A property list ends when a value
 * comes back null, which happens only at marker 9, so each end marker closes one level of nesting.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class FlvFormat {

  private FlvFormat() {
  }

  // The data size: big-endian in bytes 1 to 3 of a tag header.
  static int readDataSize(byte[] header) {
    // Masking each byte with 0xFF stops sign extension; for example, bytes 0x00 0x01 0x02 give
    // 0x000102, which is 258.
    return (header[1] & 0xFF) << 16 | (header[2] & 0xFF) << 8 | (header[3] & 0xFF);
  }

  /**
   * Writes only the low 24 bits of size, big-endian, starting at offset; higher bits are dropped,
   * so a size above 0xFFFFFF reads back smaller.
   */
  static void writeDataSize(int size, byte[] bytes, int offset) {
    bytes[offset] = (byte) (size >>> 16);
    bytes[offset + 1] = (byte) (size >>> 8);
    bytes[offset + 2] = (byte) size;
  }

  /**
   * Reads one AMF0 value by its type marker. The object end marker (9) answers null.
   */
  static AmfValue readAmfValue(DataInputStream in) throws IOException, FlvFormatException {
    final int type = in.readUnsignedByte();
    switch (type) {
    case 0:
      return new AmfNumber(in.readDouble());
    case 1:
      return new AmfBoolean(in.readBoolean());
    case 2:
      return new AmfString(readUtf8(in));
    case 3:
      return new AmfObject(readProperties(in));
    case 5:
      return new AmfNull();
    case 8:
      // The count is only a hint; the end marker closes the properties.
      in.readInt();
      return new AmfEcmaArray(readProperties(in));
    case 9:
      return null;
    case 10:
      final List<AmfValue> values = new ArrayList<AmfValue>();
      // The 32-bit count is masked into a long so that a count with the high bit set is not taken
      // as negative; each element is then read with its own marker.
      for (long count = in.readInt() & 0xFFFFFFFFL; count > 0; count--) {
        values.add(readAmfValue(in));
      }
      return new AmfStrictArray(values);
    case 11:
      // Java evaluates arguments left to right, so the double is read before the 16-bit zone, in
      // the order AmfDate.write puts them.
      return new AmfDate(in.readDouble(), in.readShort());
    default:
      // Any marker not handled above, such as 4, 6 or 7, ends the read with FlvFormatException.
      throw new FlvFormatException("Unknown AMF0 type " + type);
    }
  }

  private static Map<String, AmfValue> readProperties(DataInputStream in) throws IOException, FlvFormatException {
    final Map<String, AmfValue> properties = new LinkedHashMap<String, AmfValue>();
    // The name is read before each value, so the empty name in front of the end marker is consumed
    // before the 9 is seen.
    for (String name = readUtf8(in);; name = readUtf8(in)) {
      final AmfValue value = readAmfValue(in);
      if (value == null) {
        return properties;
      }
      properties.put(name, value);
    }
  }

  private static String readUtf8(DataInputStream in) throws IOException {
    // The length is an unsigned 16-bit value from 0 to 65535; readFully throws EOFException if the
    // stream ends before that many bytes.
    final byte[] bytes = new byte[in.readUnsignedShort()];
    in.readFully(bytes);
    return new String(bytes, StandardCharsets.UTF_8);
  }
}
