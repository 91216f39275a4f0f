/*
 * Represents one FLV tag: an 11-byte header carrying the type, data size and timestamp, plus the
 * body bytes. The ByteSource constructor parses both from a stream and lets subclasses consume
 * extra header bytes through readExtraHeader. Tags built without a stream leave headerBytes and
 * bodyBytes null. getHeaderBytes then assembles a header from getTagType, createExtraHeader and
 * timestamp, while getBodyBytes and getBodySize fill the body lazily from encodeBody. copy, equals
 * and hashCode each work over all five fields.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.util.Arrays;

public class FlvTag implements Cloneable {
  private byte tagType = 0;
  /**
   * Body length, excluding any extra header bytes; it equals bodyBytes.length whenever bodyBytes
   * is non-null.
   */
  protected int bodySize = 0;
  public int timestamp = 0;
  /**
   * Raw header as read, including any extra header bytes; it is null for tags built without a
   * stream, and getHeaderBytes then rebuilds the header on every call.
   */
  private byte[] headerBytes;
  protected byte[] bodyBytes;

  @Override
  public Object clone() throws CloneNotSupportedException {
    return copy();
  }

  protected FlvTag() {
    super();
  }

  public FlvTag(ByteSource source) throws IOException, FlvFormatException {
    super();

    final byte[] header = new byte[11];
    // A negative count signals end of stream.
    if (source.readBytes(header, 11) < 0) {
      throw new EOFException();
    }
    tagType = header[0];
    bodySize = FlvFormat.readDataSize(header);
    // Byte 7 holds the upper 8 bits of the timestamp, bytes 4-6 the lower 24 bits
    final int timestampExtended = header[7] < 0 ? header[7] + 256 : header[7];
    // Adding 256 turns a negative signed byte into the range 0-255; for example, bytes 4-7 of 01
    // 02 03 00 yield 0x010203 = 66051.
    final int timestampHigh = header[4] < 0 ? header[4] + 256 : header[4];
    final int timestampMiddle = header[5] < 0 ? header[5] + 256 : header[5];
    final int timestampLow = header[6] < 0 ? header[6] + 256 : header[6];
    timestamp = timestampExtended << 24 | timestampHigh << 16 | timestampMiddle << 8 | timestampLow;
    final byte[] extraHeader = readExtraHeader(source);
    if (extraHeader != null) {
      final byte[] headerBytes = new byte[extraHeader.length + 11];
      System.arraycopy(header, 0, headerBytes, 0, 11);
      System.arraycopy(extraHeader, 0, headerBytes, 11, extraHeader.length);
      this.headerBytes = headerBytes;
      // The data size counts the extra header, so its length is subtracted to leave the body size;
      // for example, a size of 20 with 2 extra bytes reads an 18-byte body.
      bodySize -= extraHeader.length;
    } else {
      this.headerBytes = header;
    }
    // A negative result is clamped to 0 and leaves bodyBytes null, so getBodyBytes later fills it
    // from encodeBody.
    if (bodySize < 0) {
      bodySize = 0;
    } else {
      bodyBytes = new byte[bodySize];
      if (source.readBytes(bodyBytes, bodySize) < 0) {
        throw new EOFException();
      }
    }
  }

  /**
   * Hook for subclasses to read header bytes that follow the 11-byte header; returning null means
   * there are none.
   */
  protected byte[] readExtraHeader(ByteSource source) throws IOException, FlvFormatException {
    return null;
  }

  public final byte[] getHeaderBytes() {
    byte[] headerBytes;
    if (this.headerBytes == null) {
      final byte[] extraHeaderBytes = createExtraHeader();
      final int headerByteCount;
      if (extraHeaderBytes == null) {
        headerByteCount = 11;
      } else {
        headerByteCount = 11 + extraHeaderBytes.length;
      }
      headerBytes = new byte[headerByteCount];
      headerBytes[0] = getTagType();
      // The data size covers the extra header and the body; getBodySize may encode the body first
      // to learn its length.
      final int dataSize = headerByteCount - 11 + getBodySize();
      FlvFormat.writeDataSize(dataSize, headerBytes, 1);
      // A timestamp of 0x01020304 puts 01 in byte 7 and 02 03 04 in bytes 4-6; bytes 8-10 stay
      // zero.
      headerBytes[7] = (byte) ((timestamp >>> 24) & 0xFF);
      headerBytes[4] = (byte) ((timestamp >>> 16) & 0xFF);
      headerBytes[5] = (byte) ((timestamp >>> 8) & 0xFF);
      headerBytes[6] = (byte) (timestamp & 0xFF);
      if (extraHeaderBytes != null) {
        System.arraycopy(extraHeaderBytes, 0, headerBytes, 11, extraHeaderBytes.length);
      }
    } else {
      headerBytes = this.headerBytes;
    }
    return headerBytes;
  }

  // Bytes that follow the 11-byte tag header; none by default.
  protected byte[] createExtraHeader() {
    return null;
  }

  public final byte[] getBodyBytes() {
    if (bodyBytes == null) {
      // Encoding happens at most once, and setBodyBytes also updates bodySize so the two stay
      // consistent.
      setBodyBytes(encodeBody());
    }
    return bodyBytes;
  }

  protected byte[] encodeBody() {
    return new byte[0];
  }

  private void setBodyBytes(byte[] bodyBytes) {
    this.bodyBytes = bodyBytes;
    bodySize = bodyBytes.length;
  }

  public final int getBodySize() {
    if (bodyBytes == null) {
      setBodyBytes(encodeBody());
    }
    return bodySize;
  }

  public byte getTagType() {
    return this.tagType;
  }

  @Override
  public String toString() {
    return "FlvTag [type=" + tagType + ", bodySize=" + bodySize + ", timeStamp=" + timestamp + ", headerBytes=" + Arrays.toString(headerBytes) + ", bodyBytes="
        + Arrays.toString(bodyBytes) + "]";
  }

  public FlvTag copy() {
    final FlvTag copy;
    try {
      copy = (FlvTag) super.clone();
    } catch (CloneNotSupportedException e) {
      // This cannot happen because the class implements Cloneable; the arrays are then cloned so
      // the copy shares no byte buffers.
      throw new AssertionError();
    }
    copy.headerBytes = (headerBytes == null) ? null : headerBytes.clone();
    copy.bodyBytes = (bodyBytes == null) ? null : bodyBytes.clone();
    return copy;
  }

  @Override
  public int hashCode() {
    // Uses the same five fields as equals, so equal tags get equal hash codes.
    int hashCode = Arrays.hashCode(bodyBytes) + 31;
    hashCode = hashCode * 31 + bodySize;
    hashCode = hashCode * 31 + Arrays.hashCode(headerBytes);
    hashCode = hashCode * 31 + timestamp;
    hashCode = hashCode * 31 + tagType;
    return hashCode;
  }

  @Override
  public boolean equals(Object object) {
    boolean equal = true;
    if (this == object) {
      equal = true;
    } else if (object == null) {
      equal = false;
    } else if (!(object instanceof FlvTag)) {
      equal = false;
    } else {
      final FlvTag other = (FlvTag) object;
      if (!Arrays.equals(bodyBytes, other.bodyBytes)) {
        equal = false;
      } else if (bodySize != other.bodySize) {
        equal = false;
      } else if (!Arrays.equals(headerBytes, other.headerBytes)) {
        equal = false;
      } else if (timestamp != other.timestamp) {
        equal = false;
      } else if (tagType != other.tagType) {
        equal = false;
      }
    }
    return equal;
  }
}
