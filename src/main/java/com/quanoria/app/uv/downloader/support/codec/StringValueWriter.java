/*
 * Encodes a shared object request whose value is text, writing both the name and the value as
 * strings into the held buffer with no encoder context.
 */
package com.quanoria.app.uv.downloader.support.codec;

import com.quanoria.app.uv.downloader.support.message.SharedObjectRequest;
import com.quanoria.app.uv.downloader.support.codec.ValueCodec;
import com.quanoria.app.uv.downloader.support.io.ByteArrayWriter;
import com.quanoria.app.uv.downloader.support.io.StreamWriter;
import java.io.IOException;
import java.io.OutputStream;

final class StringValueWriter implements StreamWriter {

    final ByteArrayWriter        buffer;
    final SharedObjectRequest obj;

    StringValueWriter(final ByteArrayWriter buffer, final SharedObjectRequest command) {

        this.buffer = buffer;
        this.obj = command;
    }

    public void write(final OutputStream output) throws IOException {

        ValueCodec.writeString(this.buffer, this.obj.name);

        // The value is cast to String, so any other type throws ClassCastException after the name
        // has already been written.
        ValueCodec.writeString(this.buffer, (String) this.obj.value);
    }
}
