/*
 * Exposes a MediaData source as an encoded chunk by passing length queries, stream opening and
 * writes straight through to it.
 */
package com.quanoria.app.uv.downloader.support.chunk;

import com.quanoria.app.uv.downloader.support.media.MediaData;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class DelegatingStream extends EncodedChunk {

	public final MediaData source;

	/**
	 * frame.length is copied once here, but getLength always asks the source.
	 */
	public DelegatingStream(final Frame f, final MediaData source) {
		super(f);
		this.source = source;
		this.frame.length = source.getSize();
	}

	@Override
	public int getLength() {
		return this.source.getSize();
	}

	@Override
	public InputStream getInputStream() {
		return this.source.openStream();
	}

	@Override
	public int writeTo(final OutputStream os, final int offset, final int length) throws IOException {
		// The offset and length are handed on unchanged, so their meaning is the one the source
		// gives them.
		return this.source.writeTo(os, offset, length);
	}

}
