/*
 * Encodes a shared object request as its name written as a string, then its value through
 * ValueCodec.writeObject with the held encoder context and object creator. The bytes go into the
 * buffer supplied at construction, and the name always comes first.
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

final class ObjectValueWriter implements StreamWriter {

    final ByteArrayWriter        buffer;
    final SharedObjectRequest obj;
    final EncoderContext           mem;

    final ObjectCreator     cc;

    ObjectValueWriter(final ByteArrayWriter buffer, final SharedObjectRequest command, final EncoderContext mem, final ObjectCreator cc) {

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
