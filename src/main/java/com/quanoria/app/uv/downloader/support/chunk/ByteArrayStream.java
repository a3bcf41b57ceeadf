/*
 * An encoded chunk backed by a slice of a byte array, which can be given as a ByteArray, as a
 * whole array, or as an array with an offset and length. The first two constructors both pass
 * through to the last.
 */
package com.quanoria.app.uv.downloader.support.chunk;

import com.quanoria.app.uv.downloader.support.io.ByteArray;
import com.quanoria.app.uv.downloader.support.io.ByteArrayInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ByteArrayStream extends EncodedChunk {

	public final byte[] bytes;

	public final int offset;

	public final int length;

	public ByteArrayStream(final Frame f, final ByteArray source) {
		this(f, source.data, source.offset, source.length);
	}

	public ByteArrayStream(final Frame f, final byte[] source) {
		this(f, source, 0, source.length);
	}

	public ByteArrayStream(final Frame f, final byte[] bytes, final int offset, final int length) {
		super(f);
		// The array is stored without copying, so later changes to it show through every stream
		// and write.
		this.bytes = bytes;
		this.offset = offset;
		this.length = length;
	}

	@Override
	public int getLength() {
		return this.length;
	}

	@Override
	public InputStream getInputStream() {
		// Each call opens a fresh stream that starts at the beginning of the same slice.
		return new ByteArrayInputStream(new ByteArray(this.bytes, this.offset, this.length));
	}

	@Override
	public int writeTo(final OutputStream os, final int offset, final int length) throws IOException {
		// The offset argument is relative to the slice. With a slice at offset 10, a call with
		// offset 2 writes from array index 12.
		final int off = this.offset + offset;
		final int l = Math.min(this.bytes.length - off, length);
		os.write(this.bytes, off, l);
		return l;
	}

}
