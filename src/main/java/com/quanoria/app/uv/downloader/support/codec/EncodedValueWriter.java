/*
 * Encodes a shared object request as its name written as a string, followed by its value handed to
 * AmfWriter with the encoder context and object creator. The output goes into the buffer held from
 * construction.
 */
package com.quanoria.app.uv.downloader.support.codec;

import com.quanoria.app.uv.downloader.support.amf.AmfWriter;
import com.quanoria.app.uv.downloader.support.message.SharedObjectRequest;
import com.quanoria.app.uv.downloader.support.model.EncoderContext;
import com.quanoria.app.uv.downloader.support.model.ObjectCreator;
import com.quanoria.app.uv.downloader.support.codec.ValueCodec;
import com.quanoria.app.uv.downloader.support.io.ByteArrayWriter;
import com.quanoria.app.uv.downloader.support.io.StreamWriter;
import java.io.IOException;
import java.io.OutputStream;

final class EncodedValueWriter implements StreamWriter {

    final ByteArrayWriter        buf;
    final SharedObjectRequest obj;
    final EncoderContext           mem;
    final ObjectCreator     cc;

    EncodedValueWriter(final ByteArrayWriter buf, final SharedObjectRequest obj, final EncoderContext mem, final ObjectCreator cc) {

        this.buf = buf;
        this.obj = obj;
        this.mem = mem;
        this.cc = cc;
    }

    public void write(final OutputStream output) throws IOException {

        ValueCodec.writeString(this.buf, this.obj.name);

        // The value goes through AmfWriter rather than ValueCodec.writeObject, unlike the value in
        // MetadataWriter and ObjectValueWriter.
        AmfWriter.write(this.buf, this.obj.value, this.mem, this.cc);
    }
}
