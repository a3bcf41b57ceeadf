package com.quanoria.app.uv.downloader.support.codec;

import com.quanoria.app.uv.downloader.support.io.ByteArrayWriter;
import com.quanoria.app.uv.downloader.support.io.StreamWriter;
import com.quanoria.app.uv.downloader.support.model.EncoderContext;
import com.quanoria.app.uv.downloader.support.model.ObjectCreator;
import com.quanoria.app.uv.downloader.support.serialization.MessageEncoder;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * Writes one map entry as its key string, then its AMF0 value, into buffer; the AMF0 twin of
 * Amf3MapEntryWriter. The key must be a String, and output is not used.
 */
final class MapEntryWriter implements StreamWriter {

    final ByteArrayWriter       buffer;
    final Map.Entry    obj;
    final EncoderContext          mem;
    final ObjectCreator cc;

    MapEntryWriter(final ByteArrayWriter buffer, final Map.Entry pair, final EncoderContext mem, final ObjectCreator cc) {

        this.buffer = buffer;
        this.obj = pair;
        this.mem = mem;
        this.cc = cc;
    }

    public void write(final OutputStream output) throws IOException {

        MessageEncoder.writeString(this.buffer, (String) this.obj.getKey());

        MessageEncoder.writeValue(this.buffer, this.obj.getValue(), this.mem, this.cc);
    }
}
