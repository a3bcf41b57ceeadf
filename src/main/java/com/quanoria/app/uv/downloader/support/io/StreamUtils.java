package com.quanoria.app.uv.downloader.support.io;

import java.io.IOException;
import java.io.InputStream;

/** Stream helpers. */
public final class StreamUtils {

  /**
   * Reads one line byte by byte, so nothing past its LF is consumed. CR and LF are left out, and
   * bytes beyond the buffer are dropped.
   * 
   * @return the length stored, 0 for an empty line, -1 at the end of the stream
   */
  public static int readLine(final InputStream in, final byte[] buf) throws IOException {
    int len = 0;
    for (int b; (b = in.read()) != '\n';) {
      if (b < 0) {
        return (len == 0) ? -1 : len;
      }
      if ((b != '\r') && (len < buf.length)) {
        buf[len++] = (byte) b;
      }
    }
    return len;
  }

  // -----------------------------------------------------------------------------

  /** Prevent instantiation. */
  private StreamUtils() {
    super();
  }

}
