package com.quanoria.app.uv.downloader.support.packet;

import com.quanoria.app.uv.downloader.support.crypto.StreamCipher;

/**
 * Outcome of the handshake: the ciphers of an encrypted connection (null when it is plain) and
 * the time the handshake started, in milliseconds.
 */
public final class HandshakeResult {

    public final StreamCipher encryptionIn;

    public final StreamCipher encryptionOut;

    public final long startTime;

    public HandshakeResult(final StreamCipher encryptionIn, final StreamCipher encryptionOut, final long startTime) {
        this.encryptionIn = encryptionIn;
        this.encryptionOut = encryptionOut;
        this.startTime = startTime;
    }
}
