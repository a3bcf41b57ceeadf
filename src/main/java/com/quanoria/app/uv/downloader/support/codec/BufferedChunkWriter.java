/*
 * Outgoing writer that packs whole pending chunks into one reusable byte array and then tops the
 * batch up with smaller queued frames before a single flush through the session. Queue queries and
 * drops all go to a StreamQueues built on the same session. The top-up budget is a threshold
 * derived from the chunk size and the percentage given at construction, and it is recomputed
 * whenever the chunk size changes.
 */
package com.quanoria.app.uv.downloader.support.codec;

import com.quanoria.app.uv.downloader.support.io.ByteArrayWriter;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Outgoing writer that fills the remaining buffer space from the stream
 * queues.
 */
final class BufferedChunkWriter extends NullQueue {

    private final StreamQueues encoder;

    /** Buffer for re-used output operations. */
    private final byte[] buffer;
    /**
     * Supplies appendChunks and flushBuffer, and is the session the stream queues are built on.
     */
    final ChunkSession session;

    /** Batching threshold in bytes. */
    private int threshold = 0;
    private int chunkSize = 128 * 1024;
    private int percentage = 50;

    /** Capacity constructor. */
    public BufferedChunkWriter(final ChunkSession session, final int size, final int maxChunkSize, final int percentage) {

        this.session = session;

        this.buffer = new byte[size];

        this.encoder = new StreamQueues(session);

        this.percentage = percentage;

        // Runs after percentage is assigned so the first threshold uses the caller's percentage
        // rather than the field default.
        setMaxChunkSize(maxChunkSize);
    }

    //------------------------------------------------------------------------
    // Operations
    //------------------------------------------------------------------------

    @Override
    public int dropQueued(final int streamId) {
        return this.encoder.dropQueued(streamId);
    }

    @Override
    public int size() {

        return this.encoder.getPendingBytes();
    }

    @Override
    public int getChunk(final int channel) {
        return this.encoder.bufferedFor(channel);
    }

    @Override
    public int getChunkLength(final int channel) {
        return this.encoder.remainingFor(channel);
    }

    /** Sets default chunk size and batching threshold. */
    @Override
    public void setMaxChunkSize(final int size) {

        this.chunkSize = size;

        // The percentage is divided by 1000, so with the defaults 131072 * 50 / 1000 gives 6553
        // bytes after integer truncation.
        this.threshold = (this.chunkSize * this.percentage) / 1000;
    }

    @Override
    public void writeAll(final OutputStream output, final Iterable pendingChunks, final Iterable queuedFrames, final int maxChunkSize) throws IOException, InterruptedException {

        ByteArrayWriter pos = new ByteArrayWriter(this.buffer);

        // appendChunks may return a new writer over a larger array when the chunks outgrow the
        // buffer, so pos must be reassigned before its position is used for the budget.
        pos = this.session.appendChunks(pos, pendingChunks, maxChunkSize);

        // write smaller chunks to fill up the buffer
        this.encoder.drain(pos, queuedFrames, this.threshold - pos.position(), maxChunkSize);

        // Writes and flushes only when something was buffered; an empty batch produces no write.
        this.session.flushBuffer(output, pos);
    }
}
