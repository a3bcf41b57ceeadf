package com.quanoria.app.uv.downloader.support.codec;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes both batches straight to the stream, batching small chunks in one reused buffer.
 */
final class ChunkedEncoder extends NullQueue {

    /** Buffer for re-used output operations. */
    private final byte[] buffer;
    final ChunkSession owner;

    public ChunkedEncoder(final ChunkSession owner, final int bufferSize) {

        this.owner = owner;

        this.buffer = new byte[bufferSize];
    }

    @Override
    public void writeAll(final OutputStream output, final Iterable pendingChunks, final Iterable queuedFrames, final int maxChunkSize) throws IOException {

        this.owner.writeChunks(output, pendingChunks, maxChunkSize, this.buffer);

        this.owner.writeChunks(output, queuedFrames, maxChunkSize, this.buffer);
    }
}
