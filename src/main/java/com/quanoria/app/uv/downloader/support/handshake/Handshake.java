package com.quanoria.app.uv.downloader.support.handshake;

import com.quanoria.app.uv.downloader.support.packet.HandshakeResult;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Map;
import java.util.Random;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Client side of the RTMP handshake: C0 and C1 out, S0, S1 and S2 in, then C2 (S1 echoed).
 */
public final class Handshake {

    /** Size of C1, S1, C2 and S2. */
    private static final int SIZE = 1536;

    /** Flash player version written into C1 when the digest is used. */
    private static final byte[] PLAYER_VERSION = { (byte) 0x80, 0x00, 0x07, 0x02 };

    /** Key of the C1 digest. */
    private static final byte[] PLAYER_KEY = "Genuine Adobe Flash Player 001".getBytes(StandardCharsets.US_ASCII);

    /**
     * Performs the handshake on the raw transport streams.
     *
     * @param withFlash       whether C1 carries the Flash player version and digest
     * @param useEncryption   whether an encrypted (RTMPE) handshake is asked for
     * @param timeoutSeconds  time allowed for the server's reply
     * @param handshakeMap    connection settings
     * @throws IOException    on a stream failure, or when the reply does not come in time
     */
    public static HandshakeResult perform(final boolean withFlash, final boolean useEncryption, final InputStream in,
            final OutputStream out, final int timeoutSeconds, final Map handshakeMap) throws IOException {

        final long startTime = System.currentTimeMillis();

        if (useEncryption) {
            throw new IOException("Encrypted handshake is not supported");
        }

        // C0 and C1 go out in one write: C0 is the version 3, C1 a zero time, the version and
        // random bytes.
        final byte[] c0c1 = new byte[1 + SIZE];
        new Random().nextBytes(c0c1);
        c0c1[0] = 3;
        c0c1[1] = c0c1[2] = c0c1[3] = c0c1[4] = 0;
        if (withFlash) {
            System.arraycopy(PLAYER_VERSION, 0, c0c1, 5, 4);
            writeDigest(c0c1, 1);
        } else {
            c0c1[5] = c0c1[6] = c0c1[7] = c0c1[8] = 0;
        }
        out.write(c0c1, 0, c0c1.length);
        out.flush();

        final byte[] s0s1s2 = new byte[1 + SIZE + SIZE];
        readFully(in, s0s1s2, startTime + 1000L * timeoutSeconds);

        out.write(s0s1s2, 1, SIZE);
        out.flush();

        return new HandshakeResult(null, null, startTime);
    }

    /**
     * Puts the HMAC-SHA256 of C1 (without the digest itself) at the offset that C1's bytes 8 to 11
     * select.
     */
    private static void writeDigest(final byte[] buf, final int c1) throws IOException {
        final int offset = c1 + 12 + ((buf[c1 + 8] & 0xFF) + (buf[c1 + 9] & 0xFF) + (buf[c1 + 10] & 0xFF) + (buf[c1 + 11] & 0xFF)) % 728;
        try {
            final Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(PLAYER_KEY, "HmacSHA256"));
            mac.update(buf, c1, offset - c1);
            mac.update(buf, offset + 32, c1 + SIZE - offset - 32);
            mac.doFinal(buf, offset);
        } catch (final GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /**
     * Fills buf from the stream, reading only what it reports available, until the deadline.
     */
    private static void readFully(final InputStream in, final byte[] buf, final long deadline) throws IOException {
        int filled = 0;
        while (filled < buf.length) {
            int available = in.available();
            if (available <= 0) {
                if (System.currentTimeMillis() > deadline) {
                    throw new IOException("Handshake timeout expired");
                }
                try {
                    Thread.sleep(10L);
                } catch (final InterruptedException e) {
                    throw new InterruptedIOException();
                }
                continue;
            }
            // Every byte reported is read before available is asked again.
            while (available > 0 && filled < buf.length) {
                final int n = in.read(buf, filled, Math.min(available, buf.length - filled));
                if (n < 0) {
                    throw new IOException("Connection closed during the handshake");
                }
                filled += n;
                available -= n;
            }
        }
    }

    private Handshake() {
    }
}
