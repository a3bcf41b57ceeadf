package com.quanoria.app.uv.downloader.support.codec;

import com.quanoria.app.uv.downloader.support.chunk.CompositeStream;
import com.quanoria.app.uv.downloader.support.chunk.Frame;

/**
 * State of one chunk stream.
 */
final class StreamSlot {

    final int id;

    /** The message being received. */
    CompositeStream videoStream;

    /** Last incoming header. */
    Frame inputBuffer;

    /** Last outgoing header. */
    Frame outputBuffer;

    StreamSlot(final int id) {
        this.id = id;
    }
}
