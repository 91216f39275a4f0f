package unnamed;

import java.io.IOException;

public interface ByteSource {

  /**
   * Reads up to count bytes into the start of buffer. Answers the count read, or a negative
   * count at the end of the stream.
   */
  int readBytes(byte[] buffer, int count) throws IOException;
}
