package com.quanoria.app.uv.downloader.support.io;

import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes big-endian into the caller's array and never grows it: writing past its end throws an
 * IOException.
 */
public class ByteArrayWriter extends OutputStream implements DataOutput {

  private final byte[] buffer;

  private final int start;

  private final int end;

  private int position;

  /** Writes from the start of the array. */
  public ByteArrayWriter(final byte[] buffer) {
    this(buffer, 0);
  }

  public ByteArrayWriter(final byte[] buffer, final int start) {
    this(buffer, start, buffer.length);
  }

  /** Writes into the window of the target. */
  public ByteArrayWriter(final ByteArray target) {
    this(target.data, target.offset, target.offset + target.length);
  }

  private ByteArrayWriter(final byte[] buffer, final int start, final int end) {
    this.buffer = buffer;
    this.start = start;
    this.end = end;
    this.position = start;
  }

  /**
   * Writes a 4-byte length, then the body, then sets the length to the number of bytes the body
   * wrote.
   */
  public static void writeValue(final ByteArrayWriter out, final StreamWriter body) throws IOException {
    final int at = out.position;
    out.writeInt(0);
    body.write(out);
    final int length = out.position - at - 4;
    out.position = at;
    out.writeInt(length);
    out.position = at + 4 + length;
  }

  /** @return the number of bytes written */
  public int getCount() {
    return position - start;
  }

  /** @return the index in the array where the next byte goes */
  public int position() {
    return position;
  }

  /** @return the bytes written */
  public ByteArray getBuffer() {
    return new ByteArray(buffer, start, position - start);
  }

  @Override
  public void write(final int b) throws IOException {
    ensure(1);
    buffer[position++] = (byte) b;
  }

  @Override
  public void write(final byte[] b, final int off, final int len) throws IOException {
    ensure(len);
    System.arraycopy(b, off, buffer, position, len);
    position += len;
  }

  public void writeBoolean(final boolean v) throws IOException {
    write(v ? 1 : 0);
  }

  public void writeByte(final int v) throws IOException {
    write(v);
  }

  public void writeShort(final int v) throws IOException {
    write(v >> 8);
    write(v);
  }

  public void writeChar(final int v) throws IOException {
    writeShort(v);
  }

  public void writeInt(final int v) throws IOException {
    writeShort(v >> 16);
    writeShort(v);
  }

  public void writeLong(final long v) throws IOException {
    writeInt((int) (v >> 32));
    writeInt((int) v);
  }

  public void writeFloat(final float v) throws IOException {
    writeInt(Float.floatToIntBits(v));
  }

  public void writeDouble(final double v) throws IOException {
    writeLong(Double.doubleToLongBits(v));
  }

  public void writeBytes(final String s) throws IOException {
    for (int i = 0; i < s.length(); i++) {
      write(s.charAt(i));
    }
  }

  public void writeChars(final String s) throws IOException {
    for (int i = 0; i < s.length(); i++) {
      writeChar(s.charAt(i));
    }
  }

  public void writeUTF(final String s) throws IOException {
    new DataOutputStream(this).writeUTF(s);
  }

  private void ensure(final int len) throws IOException {
    if (len > end - position) {
      throw new IOException("Buffer overflow: " + len + " bytes at " + position + " of " + end);
    }
  }

}
