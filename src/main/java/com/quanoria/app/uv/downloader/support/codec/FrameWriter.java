/*
 * Fills the supplied ByteArrayWriter with one shared object entry, handing the value whole to
 * AmfWriter so that it picks the encoding for whatever type the value has.
 */
package com.quanoria.app.uv.downloader.support.codec;

import java.io.IOException;
import java.io.OutputStream;

import com.quanoria.app.uv.downloader.support.amf.AmfWriter;
import com.quanoria.app.uv.downloader.support.model.EncoderContext;
import com.quanoria.app.uv.downloader.support.serialization.MessageEncoder;
import com.quanoria.app.uv.downloader.support.model.ObjectCreator;
import com.quanoria.app.uv.downloader.support.io.ByteArrayWriter;
import com.quanoria.app.uv.downloader.support.io.StreamWriter;
import com.quanoria.app.uv.downloader.support.message.SharedObjectRequest;

/**
 * Writes a shared object entry to the buffer: first its name, then its value encoded with the
 * given context and object creator.
 */
final class FrameWriter implements StreamWriter {
	final ByteArrayWriter buffer;
	final SharedObjectRequest packet;
	final EncoderContext encoder;
	final ObjectCreator creator;

	FrameWriter(final ByteArrayWriter buffer,
			final SharedObjectRequest packet, final EncoderContext encoder,
			final ObjectCreator creator) {
		this.buffer = buffer;
		this.packet = packet;
		this.encoder = encoder;
		this.creator = creator;
	}

	@Override
	public void write(final OutputStream out) throws IOException {
		// Uses the two-argument writeName, so the name is written without the encoder context and
		// creator that ArrayFrameWriter passes.
		MessageEncoder.writeName(buffer, packet.name);
		// packet.value is passed without a cast, unlike the array and string writers.
		AmfWriter.write(buffer, packet.value, encoder, creator);
	}
}
