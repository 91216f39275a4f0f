package unnamed;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

public abstract class BufferedFlvInput implements ByteSource {
  // Room for the 11 tag header bytes that readTag unreads.
  protected final PushbackInputStream pushbackInput;
  private final BufferedInputStream bufferedInput;

  public BufferedFlvInput(InputStream is) {
    bufferedInput = new BufferedInputStream(is);
    pushbackInput = new PushbackInputStream(bufferedInput, 11);
  }

  /**
   * Reads until count bytes are in or the stream ends; a short count means the end came first.
   */
  @Override
  public final int readBytes(byte[] buffer, int count) throws IOException {
    int read = 0;
    while (read < count) {
      final int n = pushbackInput.read(buffer, read, count - read);
      if (n < 0) {
        return (read == 0) ? -1 : read;
      }
      read += n;
    }
    return read;
  }

  // Mark and reset work below the pushback, so they are used only while nothing is unread.
  protected final void mark(int readLimit) {
    bufferedInput.mark(readLimit);
  }

  protected final void reset() throws IOException {
    bufferedInput.reset();
  }

  protected abstract int readHeader(DataSource dataSource) throws IOException;

  protected abstract int readBody(DataSource dataSource) throws IOException;
}
