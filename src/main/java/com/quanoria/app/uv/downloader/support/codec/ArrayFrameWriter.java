/*
 * Serializes a shared object entry whose value is an object array into the buffer given at
 * construction: the name first, then each element in array order, all sharing one encoder context
 * and object creator.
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

final class ArrayFrameWriter implements StreamWriter {
	final ByteArrayWriter buffer;
	final SharedObjectRequest packet;
	final EncoderContext encoder;
	final ObjectCreator creator;

	ArrayFrameWriter(final ByteArrayWriter buffer,
			final SharedObjectRequest packet, final EncoderContext encoder,
			final ObjectCreator creator) {
		this.buffer = buffer;
		this.packet = packet;
		this.encoder = encoder;
		this.creator = creator;
	}

	@Override
	public void write(final OutputStream out) throws IOException {
		MessageEncoder.writeName(buffer, packet.name, encoder, creator);
		// packet.value must be an Object[], or the cast throws ClassCastException; this loop
		// writes no element count of its own.
		for (Object value : (Object[]) packet.value)
			AmfWriter.write(buffer, value, encoder, creator);
	}
}
