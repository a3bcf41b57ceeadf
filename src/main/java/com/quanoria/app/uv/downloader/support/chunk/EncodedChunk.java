package com.quanoria.app.uv.downloader.support.chunk;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;

/**
 * A message body with its header.
 */
public abstract class EncodedChunk {

	public final Frame frame;

	protected EncodedChunk(final Frame f) {
		this.frame = f;
	}

	/** @return the number of body bytes */
	public abstract int getLength();

	/**
	 * The body as a stream; this default copies what writeTo writes.
	 */
	public InputStream getInputStream() {
		final ByteArrayOutputStream out = new ByteArrayOutputStream(this.getLength());
		try {
			this.writeTo(out, 0, this.getLength());
		} catch (final IOException e) {
			throw new UncheckedIOException(e);
		}
		return new ByteArrayInputStream(out.toByteArray());
	}

	/**
	 * Writes length body bytes from offset on.
	 *
	 * @return the number of bytes written
	 */
	public abstract int writeTo(OutputStream os, int offset, int length) throws IOException;

}
