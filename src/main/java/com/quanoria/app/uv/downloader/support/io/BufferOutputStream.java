package com.quanoria.app.uv.downloader.support.io;

import java.io.OutputStream;

/**
 * Writes into the caller's array from its start and never grows it.
 */
public class BufferOutputStream extends OutputStream {

  private final byte[] buffer;

  private int length = 0;

  public BufferOutputStream(final byte[] buffer) {
    this.buffer = buffer;
  }

  @Override
  public void write(final int b) {
    buffer[length++] = (byte) b;
  }

  @Override
  public void write(final byte[] b, final int off, final int len) {
    System.arraycopy(b, off, buffer, length, len);
    length += len;
  }

  /** @return the number of bytes written */
  public int getLength() {
    return length;
  }

}
