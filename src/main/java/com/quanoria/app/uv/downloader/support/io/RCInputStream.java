/*
 * Both read paths feed the cipher in stream order, so single-byte and bulk reads can be mixed
 * without the keystream falling out of step; available and close go straight to the wrapped
 * stream.
 */
package com.quanoria.app.uv.downloader.support.io;

import com.quanoria.app.uv.downloader.support.crypto.StreamCipher;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decrypts exactly the bytes it returns, so the cipher state follows the stream. A null cipher
 * passes the bytes through.
 */
public class RCInputStream extends InputStream {

  private final InputStream in;

  private final StreamCipher cipher;

  /**
   * Scratch array that read() hands to the cipher, which processes it in place.
   */
  private final byte[] one = new byte[1];

  public RCInputStream(final InputStream in, final StreamCipher cipher) {
    this.in = in;
    this.cipher = cipher;
  }

  @Override
  public int read() throws IOException {
    final int b = in.read();
    if ((b < 0) || (cipher == null)) {
      return b;
    }
    one[0] = (byte) b;
    cipher.process(one, 0, one, 0, 1);
    return one[0] & 0xFF;
  }

  @Override
  public int read(final byte[] b, final int off, final int len) throws IOException {
    final int n = in.read(b, off, len);
    if ((n > 0) && (cipher != null)) {
      // Only the n bytes received are processed, not len; processing len would advance the
      // keystream past bytes not yet read.
      cipher.process(b, off, b, off, n);
    }
    return n;
  }

  @Override
  public int available() throws IOException {
    // RC4 keeps lengths equal, so the wrapped stream's count also holds for decrypted bytes.
    return in.available();
  }

  @Override
  public void close() throws IOException {
    in.close();
  }

}
