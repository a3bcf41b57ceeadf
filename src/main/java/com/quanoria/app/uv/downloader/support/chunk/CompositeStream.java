/*
 * Concatenates encoded chunks into one chunk. Parts go into a fixed-capacity array, the total
 * length is summed at append time, and reading or writing walks the parts in order.
 */
package com.quanoria.app.uv.downloader.support.chunk;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class CompositeStream extends EncodedChunk {

	EncodedChunk[] parts = null;

	private int count = 0;

	private int length = 0;

	public CompositeStream(final Frame f, final int capacity) {
		super(f);

		this.parts = new EncodedChunk[capacity];

		this.length = 0;
	}

	public void append(final EncodedChunk s) {
		// Appending past the capacity makes the array store throw. Each part's length is counted
		// only here, so later changes to it are not reflected in the total.
		this.parts[this.count++] = s;
		this.length += s.getLength();
	}

	@Override
	public int getLength() {
		return this.length;
	}

	@Override
	public InputStream getInputStream() {
		return new CompositeInputStream(this, this.getLength());
	}

	@Override
	public int writeTo(final OutputStream os, final int offset, final int length) throws IOException {
		int written = 0;
		// Parts that end before offset are passed over; the first part written starts at offset.
		int skip = offset;
		// Unfilled capacity slots are null and end the walk. With parts of 6 and 4 bytes, offset 8
		// and length 2, the first part is passed over with 2 left to skip, and the second part
		// writes its bytes 2 and 3.
		for (final EncodedChunk p : this.parts) {
			if (p == null) {
				break;
			}
			if (skip >= p.getLength()) {
				skip -= p.getLength();
				continue;
			}
			final int l = Math.min(p.getLength() - skip, length - written);
			if (l <= 0) {
				break;
			}
			final int n = p.writeTo(os, skip, l);
			skip = 0;
			written += n;
		}
		return written;
	}

}
