/*
 * Writes outgoing chunks and then drains queued stream data into the same buffer within a time
 * budget. The budget, levelWatermark, is maxChunkSize * rcTolerance / 1000: the defaults 131072
 * and 50 give 6553. The queries and dropQueued delegate to StreamQueues.
 */
package com.quanoria.app.uv.downloader.support.codec;

import com.quanoria.app.uv.downloader.support.io.ByteArrayWriter;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Complete packet writer.
 */
final class PacketWriter extends NullQueue {

    private final byte[]          buffer;

    private final StreamQueues    queues;

    private int levelWatermark = 0;

    private int maxChunkSize = 128 * 1024;

    private int rcTolerance = 50;

    final ChunkSession    owner;

    public PacketWriter(final ChunkSession owner, final int bufferSize, final int chunkSize, final int tolerance) {
        super();
        this.owner  = owner;
        this.buffer = new byte[bufferSize];
        this.queues = new StreamQueues(owner);
        // Tolerance must be set before setMaxChunkSize, since the watermark is computed from it.
        this.rcTolerance = tolerance;
        this.setMaxChunkSize(chunkSize);
    }

    @Override
    public int dropQueued(final int streamId) {
        return this.queues.dropQueued(streamId);
    }

    @Override
    public int size() {
        return this.queues.getPendingBytes();
    }

    @Override
    public int getChunk(final int timestamp) {
        return this.queues.bufferedFor(timestamp);
    }

    @Override
    public int getChunkLength(final int timestamp) {
        return this.queues.remainingFor(timestamp);
    }

    @Override
    public void setMaxChunkSize(final int chunkSize) {
        this.maxChunkSize = chunkSize;
        this.levelWatermark = (this.maxChunkSize * this.rcTolerance) / 1000;
    }

    @Override
    public void writeAll(final OutputStream out, Iterable chunks, Iterable pending, final int chunkSize) throws IOException, InterruptedException {
        final long  startAt = System.currentTimeMillis();

        this.owner.writeChunks(out, chunks, chunkSize, this.buffer);

        /* drain queued data within the time left of the watermark */
        final ByteArrayWriter   writer  = new ByteArrayWriter(this.buffer);

        // The drain limit is the watermark minus the milliseconds already spent writing chunks, so
        // a slow first step leaves less time, or a negative value.
        this.queues.drain(writer, pending, this.levelWatermark - (int) (System.currentTimeMillis() - startAt), chunkSize);
        this.owner.flushBuffer(out, writer);
    }
}
