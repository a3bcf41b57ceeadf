/*
 * Encodes a shared object request as its name followed by each element of its value array, every
 * item going through ValueCodec.writeObject with the same encoder context and object creator. The
 * name is written the same way as the elements, as an object rather than a plain string.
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

final class ArrayValueWriter implements StreamWriter {

    final ByteArrayWriter        buffer;
    final SharedObjectRequest obj;
    final EncoderContext           mem;
    final ObjectCreator     cc;

    ArrayValueWriter(final ByteArrayWriter buffer, final SharedObjectRequest command, final EncoderContext mem, final ObjectCreator cc) {

        this.buffer = buffer;
        this.obj = command;
        this.mem = mem;
        this.cc = cc;
    }

    public void write(final OutputStream output) throws IOException {

        ValueCodec.writeObject(this.buffer, this.obj.name, this.mem, this.cc);

        // The value must be an Object[]; another type throws ClassCastException and null throws
        // NullPointerException. An empty array leaves only the name in the buffer.
        for (final Object o : (Object[]) this.obj.value) {

            ValueCodec.writeObject(this.buffer, o, this.mem, this.cc);
        }
    }
}
