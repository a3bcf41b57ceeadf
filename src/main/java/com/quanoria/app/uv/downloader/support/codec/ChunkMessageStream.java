/*
 * Adapts an encoded chunk to the MediaData interface so it can be sent again as media. The
 * timestamp comes from the chunk's frame, and for a format 0 frame the same value is also stored
 * as length, which ChunkSession reads as an explicit timestamp when that mode is on. Size, stream
 * access and chunked output all delegate to the chunk.
 */
package com.quanoria.app.uv.downloader.support.codec;

import com.quanoria.app.uv.downloader.support.chunk.EncodedChunk;
import com.quanoria.app.uv.downloader.support.media.MediaData;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Media data backed by an encoded chunk.
 */
public final class ChunkMessageStream extends MediaData {

    private static final long serialVersionUID = 1L;

    private final EncodedChunk chunk;

    /**
     * Holds the first payload byte once read; -1 means not yet read, or that the read failed or
     * hit end of stream.
     */
    private int lastByte = -1;

    //------------------------------------------------------------------------
    // Instantiation
    //------------------------------------------------------------------------

    public ChunkMessageStream(final EncodedChunk chunk) {

        super(chunk.frame.timestamp);

        // Only a format 0 frame sets length here; other formats keep the length inherited from
        // MediaData.
        if (chunk.frame.format == 0) {
            this.length = chunk.frame.timestamp;
        }
        this.chunk = chunk;
    }

    //------------------------------------------------------------------------
    // I/O Operations
    //------------------------------------------------------------------------

    /** Emulates reading byte from stream. */
    @Override
    public int getFirstByte() {

        // A later call retries the read whenever the last attempt gave -1, since -1 is also the
        // "not read" marker.
        if (this.lastByte < 0) {
            try {

                // Any exception while opening or reading is swallowed, and the method then returns
                // the cached -1.
                return this.lastByte = this.chunk.getInputStream().read();

            } catch (final Exception ignore) {
            }
        }
        return this.lastByte;
    }

    @Override
    public int getSize() {

        return this.chunk.getLength();
    }

    @Override
    public InputStream openStream() {
        return this.chunk.getInputStream();
    }

    @Override
    public int writeTo(final OutputStream output, final int chunkSize, final int preBuffer) throws IOException {
        return this.chunk.writeTo(output, chunkSize, preBuffer);
    }
}
