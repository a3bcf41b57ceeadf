package com.quanoria.app.uv.downloader.support.crypto;

import java.security.GeneralSecurityException;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * RC4 stream cipher for one direction of an encrypted connection. The keystream runs on across
 * all calls, and encryption and decryption are the same operation.
 */
public final class StreamCipher {

  /** The JDK's RC4. */
  private final Cipher cipher;

  /**
   * Constructor.
   * 
   * @param key RC4 key
   */
  public StreamCipher(final byte[] key) {
    try {
      cipher = Cipher.getInstance("ARCFOUR");
      cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "ARCFOUR"));
    } catch (final GeneralSecurityException e) {
      throw new IllegalArgumentException(e);
    }
  }

  /**
   * Processes len bytes of in into out; in and out may be the same array at the same offset.
   */
  public void process(final byte[] in, final int inOff, final byte[] out, final int outOff,
      final int len) {
    try {
      cipher.update(in, inOff, len, out, outOff);
    } catch (final GeneralSecurityException e) {
      throw new IllegalArgumentException(e);
    }
  }

}
