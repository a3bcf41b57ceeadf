package com.quanoria.app.uv.downloader.support.codec;

import com.quanoria.app.uv.downloader.support.chunk.EncodedChunk;
import com.quanoria.app.uv.downloader.support.chunk.Frame;
import com.quanoria.app.uv.downloader.support.io.ByteArray;
import com.quanoria.app.uv.downloader.support.message.SharedObjectInfo;
import com.quanoria.app.uv.downloader.support.rtmp2.AmfVersion;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * A shared object message (types 19 and 16), encoded when it is created; the frame length is set
 * to the encoded size.
 */
final class SharedObjectEncoder extends EncodedChunk {

    private final byte[] body;

    public SharedObjectEncoder(final ChunkSession session, final Frame f, final SharedObjectInfo info, final AmfVersion version) throws IOException {
        super(f);

        // Serialized on the shared scratch buffer, as in MethodInvocationEncoder.
        synchronized (session.outputBuffer) {
            final ByteArray encoded = ValueCodec.encodeObject(session.outputBuffer, info, version, session.rateLimiter, session.monitor);
            this.body = Arrays.copyOfRange(encoded.data, encoded.offset, encoded.offset + encoded.length);
        }
        f.length = this.body.length;
    }

    @Override
    public int getLength() {
        return this.body.length;
    }

    @Override
    public int writeTo(final OutputStream os, final int offset, final int length) throws IOException {
        final int l = Math.min(this.body.length - offset, length);
        os.write(this.body, offset, l);
        return l;
    }
}
