package com.quanoria.app.uv.downloader.support.codec;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the outgoing chunks and reports what is still queued per message stream.
 */
interface MessageCodec {

    /** Drops the chunks queued for a message stream and returns their byte count. */
    int dropQueued(int streamId);

    /** @return the bytes still queued */
    int size();

    /** @return the message bytes queued for a message stream */
    int getChunk(int streamId);

    /** @return the chunk bytes queued for a message stream */
    int getChunkLength(int streamId);

    /** Sets the upload limit. */
    void setMaxChunkSize(int limit);

    /** Writes batch a, then as much of batch b as the writer allows. */
    void writeAll(OutputStream out, Iterable a, Iterable b, int chunkSize) throws IOException, InterruptedException;
}
