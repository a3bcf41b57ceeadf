/*
 * Encodes one int as a chunk that is always four bytes long.
 */
package com.quanoria.app.uv.downloader.support.chunk;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Always four bytes; frame.length is fixed to match.
 */
public final class IntStream extends EncodedChunk {

	public final int source;

	public IntStream(final Frame f, final int source) {
		super(f);
		this.source = source;
		this.frame.length = 4;
	}

	@Override
	public int getLength() {
		return 4;
	}

	// big-endian 32-bit value
	@Override
	public int writeTo(final OutputStream os, final int offset, final int length) throws IOException {
		// Shifts bind tighter than &, so each line writes one byte, highest first. For example,
		// 0x01020304 is written as 01 02 03 04.
		os.write(this.source >>> 24 & 0xff);
		os.write(this.source >>> 16 & 0xff);
		os.write(this.source >>> 8 & 0xff);
		os.write(this.source >>> 0 & 0xff);
		return this.getLength();
	}

}
