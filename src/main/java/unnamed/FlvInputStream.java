/*
 * Reads an FLV stream tag by tag and re-emits it to a DataSource. readHeader may run only once,
 * since a second call throws; it parses the FlvHeader and writes its 9 bytes plus a zero
 * previous-tag-size. Each readBody call reads one tag through readTag. readTag peeks at the
 * 11-byte tag header to pick FlvVideoTag, FlvAudioTag, FlvScriptTag or plain FlvTag, then pushes
 * those bytes back so the chosen constructor rereads them, and finally drops the trailing
 * previous-tag-size. readBody writes the tag header, the body and a freshly computed
 * previous-tag-size.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class FlvInputStream extends BufferedFlvInput {
  private static final int TAG_HEADER_SIZE = 11;

  public FlvInputStream(InputStream is) {
    super(is);
  }

  private FlvHeader header;
  private long tagsRead = 0;

  public final FlvTag readTag() throws IOException, FlvFormatException {
    FlvTag tag;

    final byte[] tagBuffer = new byte[TAG_HEADER_SIZE];
    // A zero or negative count means the stream has ended, which is reported as a null tag.
    if (readBytes(tagBuffer, TAG_HEADER_SIZE) <= 0) {
      tag = null;
    } else {
      byte tagType = tagBuffer[0];
      // A 'D' tag type is handled as a script tag
      if (tagType == 'D') {
      	tagBuffer[0] = 18;
      	tagType = 18;
      }
      
      // Pushing the header back lets each tag constructor read its full 11-byte header from this
      // stream, including the rewritten type byte.
      pushbackInput.unread(tagBuffer, 0, TAG_HEADER_SIZE);
      switch (tagType) {
      case 9:
        tag = new FlvVideoTag(this);
        break;
      case 8:
        tag = new FlvAudioTag(this);
        break;
      case 18:
        tag = new FlvScriptTag(this);
        break;
      default:
        tag = new FlvTag(this);
      }
      // Consumes the previous-tag-size that follows every tag; readBody writes its own value
      // instead of this one.
      final byte[] previousTagBuffer = new byte[4];
      readBytes(previousTagBuffer, 4);
      tagsRead++;
    }
    return tag;
  }

  @Override
  protected final int readHeader(DataSource dataSource) throws IOException {
    try {
      if (header != null) {
        throw new IllegalStateException("Attempted to read header twice");
      }
      header = new FlvHeader(this);
      final byte[] headerBytes = header.headerBytes;
      // The four extra bytes stay zero and form the first previous-tag-size field, which the
      // FlvHeader constructor skipped on input.
      final byte[] response = new byte[headerBytes.length + 4]; 
      System.arraycopy(headerBytes, 0, response, 0, headerBytes.length);
      dataSource.write(response);
      // Returns 9, not counting the four trailing bytes.
      return headerBytes.length;
    } catch (FlvFormatException e) {
      throw new IOException("Error reading FLV header: " + e.getMessage());
    }
  }

  @Override
  protected final int readBody(DataSource dataSource) throws IOException {
    byte[] bodyBuffer = null;
    // Marks the tag start so that reset() can rewind on a format error. An empty body is passed
    // over.
    mark(32 * 1024);
    try {
      final FlvTag tag = readTag();
      if (tag == null) {
        return 0;
      } else if (tag.bodySize == 0) {
        // A tag with an empty body writes nothing, and the call moves straight on to the next tag.
        return readBody(dataSource);
      } else {
        final byte[] headerBytes = tag.getHeaderBytes();
        final int headerLength = headerBytes.length;
        final byte[] bytes = tag.getBodyBytes();
        final int length = tag.getBodySize();
        bodyBuffer = new byte[headerLength + length];
        System.arraycopy(headerBytes, 0, bodyBuffer, 0, headerLength);
        System.arraycopy(bytes, 0, bodyBuffer, headerLength, length);
        final byte[] response = new byte[bodyBuffer.length + 4];
        System.arraycopy(bodyBuffer, 0, response, 0, bodyBuffer.length);

        // For example, an 11-byte header with a 100-byte body gives 111, written as 00 00 00 6F;
        // only the lower three bytes are set, and the first stays zero.
        final int previousTagSize = bodyBuffer.length;
        response[response.length - 3] = (byte) ((previousTagSize >>> 16) & 0xFF);
        response[response.length - 2] = (byte) ((previousTagSize >>> 8) & 0xFF);
        response[response.length - 1] = (byte) ((previousTagSize) & 0xFF);
        dataSource.write(response);
      }
    } catch (FlvFormatException e) {
      reset();
      throw new IOException("Error reading FLV tag: " + e.getMessage());
    }
    // Reports the tag's header plus body length, excluding the four trailing bytes.
    return bodyBuffer.length;
  }
}
