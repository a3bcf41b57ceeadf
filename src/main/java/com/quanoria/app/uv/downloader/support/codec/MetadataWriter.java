/*
 * Encodes a shared object request as its name written as a string and its value as an object
 * through ValueCodec.writeObject, appending both to the buffer held from construction. The encoder
 * context and object creator are passed along for the value only.
 */
package com.quanoria.app.uv.downloader.support.codec;

import com.quanoria.app.uv.downloader.support.message.SharedObjectRequest;
import com.quanoria.app.uv.downloader.support.model.EncoderContext;
import com.quanoria.app.uv.downloader.support.model.ObjectCreator;
import com.quanoria.app.uv.downloader.support.codec.ValueCodec;
import com.quanoria.app.uv.downloader.support.io.ByteArrayWriter;
import com.quanoria.app.uv.downloader.support.io.StreamWriter;
import java.io.IOException;
import java.io.OutputStream;

final class MetadataWriter implements StreamWriter {

    final ByteArrayWriter        buffer;
    final SharedObjectRequest obj;
    final EncoderContext           mem;
    final ObjectCreator     cc;

    MetadataWriter(final ByteArrayWriter buffer, final SharedObjectRequest command, final EncoderContext mem, final ObjectCreator cc) {

        this.buffer = buffer;
        this.obj = command;
        this.mem = mem;
        this.cc = cc;
    }

    public void write(final OutputStream output) throws IOException {

        ValueCodec.writeString(this.buffer, this.obj.name);

        ValueCodec.writeObject(this.buffer, this.obj.value, this.mem, this.cc);
    }
}
