/*
 * Builds or parses the 9-byte header that opens an FLV stream. The public constructor assembles
 * the signature, version 1, no flags and a data offset of 9. The package constructor reads 9 bytes
 * from a ByteSource, rejects a wrong signature and then consumes the 4-byte previous-tag-size that
 * follows the header. Both constructors leave the raw 9 bytes in headerBytes, which
 * FlvInputStream.readHeader copies to its output.
 */
package unnamed;

import java.io.IOException;
import java.util.Arrays;

public final class FlvHeader {

  private byte[] signature = new byte[] { 'F', 'L', 'V' };
  private byte version = 0x01;
  private byte flags = 0x00;
  private int dataOffset = 9;
  byte[] headerBytes;

  public FlvHeader() {
    headerBytes = new byte[9];
    headerBytes[0] = signature[0];
    headerBytes[1] = signature[1];
    headerBytes[2] = signature[2];
    headerBytes[3] = version;
    headerBytes[4] = flags;
    // dataOffset is written big-endian in bytes 5-8, so the default 9 becomes 00 00 00 09.
    headerBytes[5] = (byte) (dataOffset >> 24);
    headerBytes[6] = (byte) ((dataOffset >>> 16) & 0xFF);
    headerBytes[7] = (byte) ((dataOffset >>> 8) & 0xFF);
    headerBytes[8] = (byte) ((dataOffset) & 0xFF);
  }

  FlvHeader(ByteSource reader) throws IOException, FlvFormatException {
    final byte[] headerBytes = new byte[9];
    // A negative count from readBytes means the stream has ended.
    if (reader.readBytes(headerBytes, 9) < 0) {
      throw new IOException("EOF on FLV stream");
    } else if (headerBytes[0] != 0x46 || headerBytes[1] != 0x4c || headerBytes[2] != 0x56) { 
      throw new FlvFormatException("Invalid FLV signature: " + headerBytes.toString());
    } else {
      signature[0] = headerBytes[0];
      signature[1] = headerBytes[1];
      signature[2] = headerBytes[2];
      version = headerBytes[3];
      flags = headerBytes[4];
      // The top byte needs no mask because shifting by 24 pushes its sign-extension bits out of
      // the int, while the lower three bytes must be masked to 0-255.
      dataOffset = (headerBytes[5] << 24)
          | ((headerBytes[6] & 0xFF) << 16)
          | ((headerBytes[7] & 0xFF) << 8)
          | (headerBytes[8] & 0xFF);
      this.headerBytes = headerBytes;
      // Skip the first previous-tag-size field
      reader.readBytes(new byte[4], 4);
    }
  }

  @Override
  public final String toString() {
    return "FlvHeader [signature=" + Arrays.toString(signature) + ", version=" + version + ", flags=" + flags + ", offset=" + dataOffset + ", headerBytes="
        + Arrays.toString(headerBytes) + "]";
  }
}
