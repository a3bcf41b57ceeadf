package com.quanoria.app.uv.downloader.support.net;

/**
 * Snapshot of a connection's traffic: the bytes read and written (raw bytes when the transport
 * counts them), the chunks read, the message headers written, and the plain bytes read and
 * written.
 */
public final class ConnectionStats {

    public final long bytesIn;

    public final long bytesOut;

    public final int chunksIn;

    public final int messagesOut;

    public final long dataBytesIn;

    public final long dataBytesOut;

    public ConnectionStats(final long bytesIn, final long bytesOut, final int chunksIn, final int messagesOut) {
        this(bytesIn, bytesOut, chunksIn, messagesOut, bytesIn, bytesOut);
    }

    public ConnectionStats(final long bytesIn, final long bytesOut, final int chunksIn, final int messagesOut,
            final long dataBytesIn, final long dataBytesOut) {
        this.bytesIn = bytesIn;
        this.bytesOut = bytesOut;
        this.chunksIn = chunksIn;
        this.messagesOut = messagesOut;
        this.dataBytesIn = dataBytesIn;
        this.dataBytesOut = dataBytesOut;
    }

    public ConnectionStats(final ConnectionStats other) {
        this(other.bytesIn, other.bytesOut, other.chunksIn, other.messagesOut, other.dataBytesIn, other.dataBytesOut);
    }
}
