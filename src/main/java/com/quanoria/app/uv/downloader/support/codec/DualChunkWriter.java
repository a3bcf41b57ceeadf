/*
 * Outgoing writer that copies both pending chunks and queued frames in full into one reusable
 * array and sends them with a single flush. Unlike BufferedChunkWriter there is no size budget for
 * the queued frames.
 */
package com.quanoria.app.uv.downloader.support.codec;

import com.quanoria.app.uv.downloader.support.io.ByteArrayWriter;
import java.io.IOException;
import java.io.OutputStream;

final class DualChunkWriter extends NullQueue {

    /** Buffer for re-used output operations. */
    private final byte[] buffer;
    final ChunkSession session;

    public DualChunkWriter(final ChunkSession session, final int size) {

        this.session = session;

        this.buffer = new byte[size];
    }

    //------------------------------------------------------------------------
    // Operations
    //------------------------------------------------------------------------

    @Override
    public void writeAll(final OutputStream output, final Iterable pendingChunks, final Iterable queuedFrames, final int maxChunkSize) throws IOException {

        ByteArrayWriter pos = new ByteArrayWriter(this.buffer);

        pos = this.session.appendChunks(pos, pendingChunks, maxChunkSize);

        // Both passes go through appendChunks, which reallocates on overflow, so the second pass
        // continues from the writer returned by the first, even if it is backed by a larger array.
        pos = this.session.appendChunks(pos, queuedFrames, maxChunkSize);

        this.session.flushBuffer(output, pos);
    }
}
