package com.quanoria.app.uv.downloader.support.codec;

import java.io.InputStream;

/**
 * Reads incoming chunks and dispatches the messages they complete.
 */
interface ChunkSink {

    /** Installs the window that media messages are copied into; null removes it. */
    void write(byte[] window);

    /** Reads the available bytes from the stream; false when reading failed and was reported. */
    boolean readFrom(InputStream in, int available);
}
