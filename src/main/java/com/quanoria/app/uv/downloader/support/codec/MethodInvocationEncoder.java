package com.quanoria.app.uv.downloader.support.codec;

import com.quanoria.app.uv.downloader.support.chunk.ByteArrayStream;
import com.quanoria.app.uv.downloader.support.chunk.Frame;
import com.quanoria.app.uv.downloader.support.io.ByteArray;
import com.quanoria.app.uv.downloader.support.message.MethodCall;
import com.quanoria.app.uv.downloader.support.rtmp2.AmfVersion;
import java.io.IOException;
import java.util.Arrays;

/**
 * A command (types 20 and 17) or data message (types 18 and 15), encoded when it is created; the
 * frame length is set to the encoded size.
 */
final class MethodInvocationEncoder extends ByteArrayStream {

    public MethodInvocationEncoder(final ChunkSession session, final Frame f, final MethodCall call, final AmfVersion version) throws IOException {
        super(f, encode(session, f, call, version));
        f.length = this.length;
    }

    /**
     * The session's scratch buffer and encoder context are shared, so encoding is serialized and
     * the bytes are copied out before the buffer is released.
     */
    private static byte[] encode(final ChunkSession session, final Frame f, final MethodCall call, final AmfVersion version) throws IOException {
        synchronized (session.outputBuffer) {
            final ByteArray encoded;
            switch (f.messageType) {
                case 20:
                case 17:
                    encoded = ValueCodec.encodeMessageWithMode(session.outputBuffer, call, version, session.encoderContext, session.objectCreator);
                    break;
                case 18:
                    encoded = ValueCodec.encodeMessage(session.outputBuffer, call, session.encoderContext, session.objectCreator);
                    break;
                default:
                    encoded = ValueCodec.encodeMessageWithMarker(session.outputBuffer, call, session.encoderContext, session.objectCreator);
                    break;
            }
            return Arrays.copyOfRange(encoded.data, encoded.offset, encoded.offset + encoded.length);
        }
    }
}
