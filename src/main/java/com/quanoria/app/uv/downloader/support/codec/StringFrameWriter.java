package com.quanoria.app.uv.downloader.support.codec;

import java.io.IOException;
import java.io.OutputStream;

import com.quanoria.app.uv.downloader.support.serialization.MessageEncoder;
import com.quanoria.app.uv.downloader.support.io.ByteArrayWriter;
import com.quanoria.app.uv.downloader.support.io.StreamWriter;
import com.quanoria.app.uv.downloader.support.message.SharedObjectRequest;

/**
 * Writes the name followed by the value as a string; the value must be a String or the cast fails.
 */
final class StringFrameWriter implements StreamWriter {
	final ByteArrayWriter buffer;
	final SharedObjectRequest packet;

	StringFrameWriter(final ByteArrayWriter buffer,
			final SharedObjectRequest packet) {
		this.buffer = buffer;
		this.packet = packet;
	}

	public void write(final OutputStream out) throws IOException {
		MessageEncoder.writeName(buffer, packet.name);
		MessageEncoder.writeString(buffer, (String) packet.value);
	}

}
