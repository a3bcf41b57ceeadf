package com.quanoria.app.uv.downloader.support.io;

/**
 * A window of length bytes from offset over a byte array; the bytes are not copied. It is also
 * the AMF3 byte array value.
 */
public final class ByteArray {

  public final byte[] data;

  public final int offset;

  public final int length;

  /** A new zeroed array of the given size. */
  public ByteArray(final int size) {
    this(new byte[size]);
  }

  /** Covers the whole array. */
  public ByteArray(final byte[] data) {
    this(data, 0, data.length);
  }

  public ByteArray(final byte[] data, final int offset, final int length) {
    this.data = data;
    this.offset = offset;
    this.length = length;
  }

}
