package com.quanoria.app.uv.downloader.support.io;

import com.quanoria.app.uv.downloader.support.crypto.StreamCipher;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Encrypts the bytes into a buffer of its own before writing them, so the caller's array stays
 * as it was. A null cipher passes the bytes through.
 */
public class RCOutputStream extends OutputStream {

  private final OutputStream out;

  private final StreamCipher cipher;

  private byte[] buffer = new byte[1];

  public RCOutputStream(final OutputStream out, final StreamCipher cipher) {
    this.out = out;
    this.cipher = cipher;
  }

  @Override
  public void write(final int b) throws IOException {
    write(new byte[] { (byte) b }, 0, 1);
  }

  @Override
  public void write(final byte[] b, final int off, final int len) throws IOException {
    if (cipher == null) {
      out.write(b, off, len);
      return;
    }
    if (buffer.length < len) {
      buffer = new byte[len];
    }
    cipher.process(b, off, buffer, 0, len);
    out.write(buffer, 0, len);
  }

  @Override
  public void flush() throws IOException {
    out.flush();
  }

  @Override
  public void close() throws IOException {
    out.close();
  }

}
