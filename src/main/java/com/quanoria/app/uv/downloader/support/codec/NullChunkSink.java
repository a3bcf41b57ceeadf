package com.quanoria.app.uv.downloader.support.codec;

import java.io.IOException;
import java.io.InputStream;

/**
 * Sink that skips whatever it is given, so a reader loop over the stream still ends.
 */
final class NullChunkSink implements ChunkSink {

    public void write(final byte[] window) {
    }

    public boolean readFrom(final InputStream in, final int available) {
        try {
            in.skip(available);
        } catch (final IOException ignored) {
        }
        return true;
    }
}
