package unnamed;

import java.io.IOException;

/**
 * Tag type 8. The extra header is the sound flags byte, plus the packet type byte for AAC (format 10).
 */
public final class FlvAudioTag extends FlvTag {

  public FlvAudioTag(ByteSource source) throws IOException, FlvFormatException {
    super(source);
  }

  @Override
  protected byte[] readExtraHeader(ByteSource source) throws IOException {
    final byte[] flags = new byte[1];
    source.readBytes(flags, 1);
    if ((flags[0] & 0xF0) != 0xA0) {
      return flags;
    }
    final byte[] packetType = new byte[1];
    source.readBytes(packetType, 1);
    return new byte[] { flags[0], packetType[0] };
  }
}
