/*
 * Reads the parts of a CompositeStream one after another as a single stream, limited to a byte
 * count set at construction. The index of the next part to open and the currently open part stream
 * persist between calls. A part counts as used up once its stream reports zero available, so each
 * part stream must report its remaining bytes exactly.
 */
package com.quanoria.app.uv.downloader.support.chunk;

import java.io.IOException;
import java.io.InputStream;

final class CompositeInputStream extends InputStream {

	private InputStream current = null;

	final CompositeStream s;

	private int index = 0;

	/**
	 * These are the bytes still to deliver. available() returns this value, and once it reaches
	 * zero both read methods return -1.
	 */
	private int remaining = 0;

	public CompositeInputStream(final CompositeStream s, final int remaining) {
		super();
		this.s = s;
		this.remaining = remaining;
	}

	@Override
	public int available() {
		return this.remaining;
	}

	@Override
	public int read() throws IOException {
		if (this.remaining == 0) {
			return -1;
		}
		if (this.current == null || this.current.available() == 0) {
			this.current = this.s.parts[this.index++].getInputStream();
			// This retries on the newly opened part, so an empty part leads straight on to the
			// next one.
			return this.read();
		}
		final int r = this.current.read();
		this.remaining--;
		return r;
	}

	@Override
	public int read(final byte[] buf, final int offset, final int length) throws IOException {
		if (this.remaining == 0) {
			return -1;
		}

		int left = Math.min(this.remaining, length);
		int total = 0;
		int off = offset;

		while (left > 0) {
			if (this.current == null || this.current.available() == 0) {
				this.current = this.s.parts[this.index++].getInputStream();
			}
			final int r = this.current.read(buf, off, left);
			total += r;
			off += r;
			this.remaining -= r;
			left -= r;
			// The loop stops once the last part has been opened, even when fewer bytes than
			// requested were read, so callers may get a partial count.
			if (this.index >= this.s.parts.length) {
				break;
			}
		}

		return total;
	}

	@Override
	public long skip(final long n) throws IOException {
		if (n <= 0) {
			return 0;
		}

		if (this.remaining == 0) {
			return 0;
		}

		long skipCumulative = 0;

		while (skipCumulative < n) {
			if (this.current == null || this.current.available() == 0) {
				this.current = this.s.parts[this.index++].getInputStream();
			}

			// Each skip is capped by both the remaining count and the amount still wanted.
			// remaining is lowered only after the loop ends.
			skipCumulative += this.current.skip(Math.min(this.remaining, n - skipCumulative));
			if (this.index >= this.s.parts.length) {
				break;
			}
		}

		this.remaining -= skipCumulative;
		return skipCumulative;
	}

}
