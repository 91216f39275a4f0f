package unnamed;

import java.io.IOException;

/**
 * Tag type 9. The extra header is the frame type and codec byte, plus for AVC (codec 7) the packet
 * type and the 3-byte composition time.
 */
public final class FlvVideoTag extends FlvTag {

  public FlvVideoTag(ByteSource source) throws IOException, FlvFormatException {
    super(source);
  }

  @Override
  protected byte[] readExtraHeader(ByteSource source) throws IOException {
    final byte[] flags = new byte[1];
    source.readBytes(flags, 1);
    if ((flags[0] & 0x0F) != 7) {
      return flags;
    }
    final byte[] extra = new byte[5];
    extra[0] = flags[0];
    final byte[] avc = new byte[4];
    source.readBytes(avc, 4);
    System.arraycopy(avc, 0, extra, 1, 4);
    return extra;
  }
}
