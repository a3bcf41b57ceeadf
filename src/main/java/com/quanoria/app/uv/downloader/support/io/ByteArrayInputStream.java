package com.quanoria.app.uv.downloader.support.io;

/**
 * Reads the bytes of a window; available() is the exact number left.
 */
public class ByteArrayInputStream extends java.io.ByteArrayInputStream {

  public ByteArrayInputStream(final ByteArray array) {
    super(array.data, array.offset, array.length);
  }

}
