package com.quanoria.app.uv.downloader.support.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * A view of the next limit bytes of a stream. It reads no further than that, and closing it
 * leaves the underlying stream open.
 */
public class BoundedInputStream extends InputStream {

  private final InputStream in;

  /** Bytes left within the limit. */
  private int left;

  public BoundedInputStream(final InputStream in, final int limit) {
    this.in = in;
    this.left = limit;
  }

  @Override
  public int read() throws IOException {
    if (left <= 0) {
      return -1;
    }
    final int b = in.read();
    if (b >= 0) {
      left--;
    }
    return b;
  }

  @Override
  public int read(final byte[] b, final int off, final int len) throws IOException {
    if (len == 0) {
      return 0;
    }
    if (left <= 0) {
      return -1;
    }
    final int n = in.read(b, off, Math.min(len, left));
    if (n > 0) {
      left -= n;
    }
    return n;
  }

  /** @return the bytes left within the limit */
  @Override
  public int available() {
    return left;
  }

}
