/*
 * Encodes one map entry into the byte buffer given at construction: the key goes out as a string
 * through ValueCodec, then the value is handed to AmfWriter with the shared encoder context and
 * object creator. Bytes land in the held buffer, not in the stream passed to write.
 */
package com.quanoria.app.uv.downloader.support.codec;

import com.quanoria.app.uv.downloader.support.amf.AmfWriter;
import com.quanoria.app.uv.downloader.support.model.EncoderContext;
import com.quanoria.app.uv.downloader.support.model.ObjectCreator;
import com.quanoria.app.uv.downloader.support.codec.ValueCodec;
import com.quanoria.app.uv.downloader.support.io.ByteArrayWriter;
import com.quanoria.app.uv.downloader.support.io.StreamWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

final class Amf3MapEntryWriter implements StreamWriter {

    final ByteArrayWriter       buffer;
    final Map.Entry    obj;
    final EncoderContext          mem;
    final ObjectCreator cc;

    Amf3MapEntryWriter(final ByteArrayWriter buffer, final Map.Entry pair, final EncoderContext mem, final ObjectCreator cc) {

        this.buffer = buffer;
        this.obj = pair;
        this.mem = mem;
        this.cc = cc;
    }

    public void write(final OutputStream output) throws IOException {

        // The key is cast to String, so a map with any other key type fails here with a
        // ClassCastException before the value is written.
        ValueCodec.writeString(this.buffer, (String) this.obj.getKey());

        AmfWriter.write(this.buffer, this.obj.getValue(), this.mem, this.cc);
    }
}
