package com.quanoria.app.uv.downloader.support.codec;

import com.quanoria.app.uv.downloader.support.io.ByteArrayWriter;
import com.quanoria.app.uv.downloader.support.io.StreamWriter;
import com.quanoria.app.uv.downloader.support.message.SharedObjectRequest;
import com.quanoria.app.uv.downloader.support.serialization.MessageEncoder;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes only the request's name as a string into buffer, for events that carry no value; the
 * same bytes serve AMF0 and AMF3 shared objects. output is not used.
 */
final class NameWriter implements StreamWriter {

    final ByteArrayWriter        buffer;
    final SharedObjectRequest obj;

    NameWriter(final ByteArrayWriter buffer, final SharedObjectRequest command) {

        this.buffer = buffer;
        this.obj = command;
    }

    public void write(final OutputStream output) throws IOException {

        MessageEncoder.writeString(this.buffer, this.obj.name);
    }
}
