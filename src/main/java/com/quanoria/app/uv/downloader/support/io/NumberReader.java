package com.quanoria.app.uv.downloader.support.io;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads and writes integers and UTF-8 text; a boolean argument tells big-endian (true) from
 * little-endian (false) byte order. The readers throw EOFException at the end of the stream.
 */
public final class NumberReader {

  /** CR LF */
  public static final byte[] CRLF = { '\r', '\n' };

  /** Reads an unsigned 2-byte integer. */
  public static int readInt16(final InputStream in, final boolean bigEndian) throws IOException {
    return (int) read(in, 2, bigEndian);
  }

  /** Reads an unsigned big-endian 2-byte integer. */
  public static int readShort(final InputStream in) throws IOException {
    return (int) read(in, 2, true);
  }

  /** Reads an unsigned big-endian 3-byte integer. */
  public static int readMedium(final InputStream in) throws IOException {
    return (int) read(in, 3, true);
  }

  /** Reads a 4-byte integer, such as the little-endian message stream id of a chunk header. */
  public static int readInt32(final InputStream in, final boolean bigEndian) throws IOException {
    return (int) read(in, 4, bigEndian);
  }

  /** Reads a big-endian 4-byte integer. */
  public static int readInt32(final InputStream in) throws IOException {
    return (int) read(in, 4, true);
  }

  /** Reads a big-endian 8-byte integer. */
  public static long readLong(final InputStream in) throws IOException {
    return read(in, 8, true);
  }

  public static void writeInt16(final OutputStream out, final int v, final boolean bigEndian) throws IOException {
    write(out, v, 2, bigEndian);
  }

  public static void writeShort(final OutputStream out, final int v) throws IOException {
    write(out, v, 2, true);
  }

  public static void writeInt24(final OutputStream out, final int v) throws IOException {
    write(out, v, 3, true);
  }

  public static void writeInt32(final OutputStream out, final int v, final boolean bigEndian) throws IOException {
    write(out, v, 4, bigEndian);
  }

  public static void writeInt(final OutputStream out, final int v) throws IOException {
    write(out, v, 4, true);
  }

  /** @return the number of bytes writeUtf writes for the string */
  public static int utfLength(final String s) {
    return s.getBytes(StandardCharsets.UTF_8).length;
  }

  /** Writes the string as UTF-8, with no length before it. */
  public static void writeUtf(final DataOutput out, final String s) throws IOException {
    out.write(s.getBytes(StandardCharsets.UTF_8));
  }

  /** Reads len bytes of UTF-8. */
  public static String readUtf(final InputStream in, final int len) throws IOException {
    final byte[] b = new byte[len];
    for (int n = 0, r; n < len; n += r) {
      r = in.read(b, n, len - n);
      if (r < 0) {
        throw new EOFException();
      }
    }
    return new String(b, StandardCharsets.UTF_8);
  }

  /** Reads len bytes of UTF-8. */
  public static String readUtf8(final DataInput in, final int len) throws IOException {
    final byte[] b = new byte[len];
    in.readFully(b);
    return new String(b, StandardCharsets.UTF_8);
  }

  private static long read(final InputStream in, final int size, final boolean bigEndian) throws IOException {
    long v = 0;
    for (int i = 0; i < size; i++) {
      final int b = in.read();
      if (b < 0) {
        throw new EOFException();
      }
      v = bigEndian ? (v << 8) | b : v | ((long) b << (8 * i));
    }
    return v;
  }

  private static void write(final OutputStream out, final int v, final int size, final boolean bigEndian) throws IOException {
    for (int i = 0; i < size; i++) {
      out.write(v >> (8 * (bigEndian ? size - 1 - i : i)));
    }
  }

  /** Prevent instantiation. */
  private NumberReader() {
  }

}
