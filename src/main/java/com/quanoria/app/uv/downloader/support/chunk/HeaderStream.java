package com.quanoria.app.uv.downloader.support.chunk;

import com.quanoria.app.uv.downloader.support.codec.ValueCodec;
import com.quanoria.app.uv.downloader.support.header.HeaderInfo;
import com.quanoria.app.uv.downloader.support.packet.EncodedChunk;
import com.quanoria.app.uv.downloader.support.packet.Frame;

import java.io.IOException;
import java.io.OutputStream;

public final class HeaderStream extends EncodedChunk {

	public final HeaderInfo source;

	public HeaderStream(final Frame f, final HeaderInfo h) {
		super(f);
		this.source = h;
		// The size is taken now, so firstExtra and secondExtra must already be set.
		this.frame.size = this.getLength();
	}

	// each optional field that is set (not -1) adds four bytes
	@Override
	public int getLength() {
		// 6 bytes base, 10 with firstExtra, 14 with secondExtra.
		if (this.source.secondExtra != -1) {
			return 0xe;
		}
		if (this.source.firstExtra != -1) {
			return 0xa;
		}
		return 0x6;
	}

	@Override
	public int writeTo(final OutputStream os, final int offset, final int length) throws IOException {
		ValueCodec.writeHeader(os, this.source);
		return this.getLength();
	}

}
