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
 * Writes a shared object entry to the connection: first its name, then its value encoded with the
 * given context and object creator.
 */
final class FrameWriter implements StreamWriter {
	final ByteArrayWriter connection;
	final SharedObjectRequest packet;
	final EncoderContext encoder;
	final ObjectCreator session;

	FrameWriter(final ByteArrayWriter connection,
			final SharedObjectRequest packet, final EncoderContext encoder,
			final ObjectCreator session) {
		this.connection = connection;
		this.packet = packet;
		this.encoder = encoder;
		this.session = session;
	}

	@Override
	public void write(final OutputStream out) throws IOException {
		MessageEncoder.writeName(connection, packet.name);
		AmfWriter.write(connection, packet.value, encoder, session);
	}
}
