package com.quanoria.app.uv.downloader.support.codec;

import com.quanoria.app.uv.downloader.support.rpc.SharedObjectRequest;
import com.quanoria.app.uv.downloader.support.encoding.EncoderContext;
import com.quanoria.app.uv.downloader.support.encoding.ObjectCreator;
import com.quanoria.app.uv.downloader.support.codec.ValueCodec;
import com.quanoria.app.uv.downloader.support.buffer.ByteArrayWriter;
import com.quanoria.app.uv.downloader.support.buffer.StreamWriter;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the header string, then the value through ValueCodec.writeObject into buffer. output is
 * not used, and the bytes match what MetadataWriter produces.
 */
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

        ValueCodec.writeString(this.buffer, this.obj.header);

        ValueCodec.writeObject(this.buffer, this.obj.value, this.mem, this.cc);
    }
}
