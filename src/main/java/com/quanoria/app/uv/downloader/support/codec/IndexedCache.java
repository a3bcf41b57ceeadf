package com.quanoria.app.uv.downloader.support.codec;

import com.quanoria.app.uv.downloader.support.chunk.EncodedChunk;
import com.quanoria.app.uv.downloader.support.chunk.Frame;

/**
 * Per chunk stream state: the last incoming and outgoing headers, the partly received messages,
 * and the chunk sizes of both directions.
 */
public interface IndexedCache {

    /** @return the number of chunks read */
    int getSize();

    /** @return the number of headers written */
    int getCapacity();

    /** Sets the incoming chunk size. */
    void setSize(int chunkSize);

    /** @return the outgoing chunk size */
    int getIndex();

    /** Sets the outgoing chunk size. */
    void setIndex(int chunkSize);

    /** @return the size of the next chunk body for this header */
    int indexOf(Frame header);

    /** @return the last incoming header of a chunk stream */
    Frame get(int channelId);

    /** @return the last outgoing header of a chunk stream */
    Frame getLastOutgoing(int channelId);

    /** Gives an outgoing header the shortest format that the previous one allows. */
    void insert(Frame header);

    /** @return the whole message once its last chunk is in, else null */
    EncodedChunk apply(EncodedChunk chunk);

    /** Drops the state of a chunk stream. */
    void trim(int channelId);
}
