package com.quanoria.app.uv.downloader.support.codec;

import com.quanoria.app.uv.downloader.support.chunk.ByteArrayStream;
import com.quanoria.app.uv.downloader.support.chunk.Frame;
import com.quanoria.app.uv.downloader.support.io.ByteArray;
import com.quanoria.app.uv.downloader.support.message.SharedObjectInfo;
import com.quanoria.app.uv.downloader.support.rtmp2.AmfVersion;
import java.io.IOException;
import java.util.Arrays;

/**
 * A shared object message (types 19 and 16), encoded when it is created; the frame length is set
 * to the encoded size.
 */
final class SharedObjectEncoder extends ByteArrayStream {

    public SharedObjectEncoder(final ChunkSession session, final Frame f, final SharedObjectInfo info, final AmfVersion version) throws IOException {
        super(f, encode(session, info, version));
        f.length = this.length;
    }

    /**
     * Serialized on the shared scratch buffer, as in MethodInvocationEncoder.
     */
    private static byte[] encode(final ChunkSession session, final SharedObjectInfo info, final AmfVersion version) throws IOException {
        synchronized (session.outputBuffer) {
            final ByteArray encoded = ValueCodec.encodeObject(session.outputBuffer, info, version, session.encoderContext, session.objectCreator);
            return Arrays.copyOfRange(encoded.data, encoded.offset, encoded.offset + encoded.length);
        }
    }
}
