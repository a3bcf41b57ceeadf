package com.quanoria.app.uv.downloader.support.chunk;

import com.quanoria.app.uv.downloader.support.codec.ValueCodec;
import com.quanoria.app.uv.downloader.support.message.HeaderInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class HeaderStream extends EncodedChunk {

	public final HeaderInfo source;

	public HeaderStream(final Frame f, final HeaderInfo h) {
		super(f);
		this.source = h;
		// The size is taken now, so second and third must already be set.
		this.frame.length = this.getLength();
	}

	// each optional field that is set (not -1) adds four bytes
	@Override
	public int getLength() {
		// 6 bytes base, 10 with second, 14 with third.
		if (this.source.third != -1) {
			return 0xe;
		}
		if (this.source.second != -1) {
			return 0xa;
		}
		return 0x6;
	}

	@Override
	public int writeTo(final OutputStream os, final int offset, final int length) throws IOException {
		final ByteArrayOutputStream header = new ByteArrayOutputStream(this.getLength());
		ValueCodec.writeHeader(header, this.source);
		final int l = Math.min(header.size() - offset, length);
		os.write(header.toByteArray(), offset, l);
		return l;
	}

}
