package com.quanoria.app.uv.downloader.support.handshake;

import com.quanoria.app.uv.downloader.support.crypto.StreamCipher;
import com.quanoria.app.uv.downloader.support.packet.HandshakeResult;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;
import java.util.Random;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Client side of the RTMP handshake: C0 and C1 out, S0, S1 and S2 in, then C2 (S1 echoed). The
 * encrypted (RTMPE) handshake carries Diffie-Hellman public keys in C1 and S1, checks the digests of
 * S1 and S2, signs C2 and yields one RC4 cipher a direction.
 */
public final class Handshake {

    /** Size of C1, S1, C2 and S2. */
    private static final int SIZE = 1536;

    /** Flash player version written into C1 when the digest is used. */
    private static final byte[] PLAYER_VERSION = { (byte) 0x80, 0x00, 0x07, 0x02 };

    /** Shared end of the player and server keys. */
    private static final byte[] KEY_TAIL = { (byte) 0xF0, (byte) 0xEE, (byte) 0xC2, 0x4A, (byte) 0x80, 0x68,
            (byte) 0xBE, (byte) 0xE8, 0x2E, 0x00, (byte) 0xD0, (byte) 0xD1, 0x02, (byte) 0x9E, 0x7E, 0x57, 0x6E,
            (byte) 0xEC, 0x5D, 0x2D, 0x29, (byte) 0x80, 0x6F, (byte) 0xAB, (byte) 0x93, (byte) 0xB8, (byte) 0xE6,
            0x36, (byte) 0xCF, (byte) 0xEB, 0x31, (byte) 0xAE };

    /** Player key: its first 30 bytes are the key of the C1 digest, all 62 sign C2. */
    private static final byte[] PLAYER_KEY = concat("Genuine Adobe Flash Player 001".getBytes(StandardCharsets.US_ASCII), KEY_TAIL);

    /** Server key: its first 36 bytes are the key of the S1 digest, all 68 sign S2. */
    private static final byte[] SERVER_KEY = concat("Genuine Adobe Flash Media Server 001".getBytes(StandardCharsets.US_ASCII), KEY_TAIL);

    /** Diffie-Hellman prime (RFC 2409 group 2); the generator is 2. */
    private static final BigInteger P = new BigInteger("FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74"
            + "020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A6"
            + "37ED6B0BFF5CB6F406B7EDEE386BFB5A899FA5AE9F24117C4B1FE649286651ECE65381FFFFFFFFFFFFFFFF", 16);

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

        // C0 and C1 go out in one write: C0 is the version 3 (6 when encrypted), C1 a zero time, the
        // version and random bytes; an encrypted C1 carries the public key at the offset that its
        // bytes 1532 to 1535 select, and always the digest.
        final byte[] c0c1 = new byte[1 + SIZE];
        new Random().nextBytes(c0c1);
        c0c1[0] = (byte) (useEncryption ? 6 : 3);
        c0c1[1] = c0c1[2] = c0c1[3] = c0c1[4] = 0;
        final BigInteger privateKey = useEncryption ? new BigInteger(1024, new SecureRandom()) : null;
        final int publicKeyOffset = 1 + 772 + sumOfFourBytes(c0c1, 1 + 1532) % 632;
        int digestOffset = 0;
        if (withFlash || useEncryption) {
            System.arraycopy(PLAYER_VERSION, 0, c0c1, 5, 4);
            if (useEncryption) {
                System.arraycopy(toBytes(BigInteger.TWO.modPow(privateKey, P)), 0, c0c1, publicKeyOffset, 128);
            }
            digestOffset = writeDigest(c0c1, 1, PLAYER_KEY, 30);
        } else {
            c0c1[5] = c0c1[6] = c0c1[7] = c0c1[8] = 0;
        }
        out.write(c0c1, 0, c0c1.length);
        out.flush();

        final byte[] s0s1s2 = new byte[1 + SIZE + SIZE];
        readFully(in, s0s1s2, startTime + 1000L * timeoutSeconds);
        if (!useEncryption) {
            out.write(s0s1s2, 1, SIZE);
            out.flush();
            return new HandshakeResult(null, null, startTime);
        }
        if (s0s1s2[0] != 6) {
            throw new IOException("Server refused the encrypted handshake, S0 = " + s0s1s2[0]);
        }

        // S1 is laid out as C1, with the server key and digest; the shared secret keys RC4 one way
        // with each public key, and each keystream starts past its first 1536 bytes.
        final byte[] s1 = Arrays.copyOfRange(s0s1s2, 1, 1 + SIZE);
        final int s1DigestOffset = writeDigest(s1, 0, SERVER_KEY, 36);
        if (!Arrays.equals(s1, 0, SIZE, s0s1s2, 1, 1 + SIZE)) {
            throw new IOException("Invalid S1 digest");
        }
        final int serverKeyOffset = 772 + sumOfFourBytes(s1, 1532) % 632;
        final byte[] secret = toBytes(new BigInteger(1, Arrays.copyOfRange(s1, serverKeyOffset, serverKeyOffset + 128)).modPow(privateKey, P));
        final StreamCipher encryptionIn = new StreamCipher(Arrays.copyOf(mac(secret, 128, c0c1, publicKeyOffset, 128).doFinal(), 16));
        final StreamCipher encryptionOut = new StreamCipher(Arrays.copyOf(mac(secret, 128, s1, serverKeyOffset, 128).doFinal(), 16));
        final byte[] skip = new byte[SIZE];
        encryptionIn.process(skip, 0, skip, 0, SIZE);
        encryptionOut.process(skip, 0, skip, 0, SIZE);

        // S2 and C2 end with the HMAC of their other bytes, keyed with the HMAC of C1's and S1's
        // digests; C2 goes out unencrypted.
        final byte[] s2Key = mac(SERVER_KEY, 68, c0c1, digestOffset, 32).doFinal();
        if (!Arrays.equals(mac(s2Key, 32, s0s1s2, 1 + SIZE, SIZE - 32).doFinal(), 0, 32, s0s1s2, 1 + 2 * SIZE - 32, 1 + 2 * SIZE)) {
            throw new IOException("Invalid S2 digest");
        }
        final byte[] c2 = new byte[SIZE];
        new Random().nextBytes(c2);
        System.arraycopy(mac(mac(PLAYER_KEY, 62, s1, s1DigestOffset, 32).doFinal(), 32, c2, 0, SIZE - 32).doFinal(), 0, c2, SIZE - 32, 32);
        out.write(c2, 0, SIZE);
        out.flush();

        return new HandshakeResult(encryptionIn, encryptionOut, startTime);
    }

    /**
     * Puts the HMAC-SHA256 of C1 (without the digest itself), keyed with the first keyLength bytes
     * of key, at the offset that C1's bytes 8 to 11 select, and returns that offset.
     */
    private static int writeDigest(final byte[] buf, final int c1, final byte[] key, final int keyLength) throws IOException {
        final int offset = c1 + 12 + sumOfFourBytes(buf, c1 + 8) % 728;
        final Mac mac = mac(key, keyLength, buf, c1, offset - c1);
        mac.update(buf, offset + 32, c1 + SIZE - offset - 32);
        System.arraycopy(mac.doFinal(), 0, buf, offset, 32);
        return offset;
    }

    /**
     * HMAC-SHA256 keyed with the first keyLength bytes of key, fed with len bytes of data.
     */
    private static Mac mac(final byte[] key, final int keyLength, final byte[] data, final int off, final int len) throws IOException {
        try {
            final Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, 0, keyLength, "HmacSHA256"));
            mac.update(data, off, len);
            return mac;
        } catch (final GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /**
     * Unsigned sum of the four bytes at i.
     */
    private static int sumOfFourBytes(final byte[] p, final int i) {
        return (p[i] & 0xFF) + (p[i + 1] & 0xFF) + (p[i + 2] & 0xFF) + (p[i + 3] & 0xFF);
    }

    /**
     * The value as 128 bytes, big-endian and left-padded with zeros.
     */
    private static byte[] toBytes(final BigInteger value) {
        final byte[] raw = value.toByteArray();
        final int n = Math.min(raw.length, 128);
        final byte[] bytes = new byte[128];
        System.arraycopy(raw, raw.length - n, bytes, 128 - n, n);
        return bytes;
    }

    private static byte[] concat(final byte[] a, final byte[] b) {
        final byte[] c = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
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
