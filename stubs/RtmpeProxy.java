/*
 * Test/dev stand-in, not part of the product: an RTMPE endpoint in front of a plain RTMP server
 * (nginx with the rtmp module), because no package that the registries serve provides an RTMPE
 * server. It does the server side of the published RTMPE handshake (C0 = 6, Diffie-Hellman key
 * exchange in C1/S1, HMAC-SHA256 digests in S1 and S2, RC4 both ways), a plain handshake with the
 * target, and then relays the decrypted bytes both ways. Plain connections (C0 = 3) are refused,
 * so a client that reaches it has encrypted. JDK only; start it with:
 *
 *   java stubs/RtmpeProxy.java <listenPort> <targetHost:targetPort>
 *
 * It prints "RTMPE proxy listening on 127.0.0.1:PORT" once it accepts connections.
 */

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class RtmpeProxy {

	private static final int SIZE = 1536;

	private static final byte[] KEY_TAIL = bytes(0xF0, 0xEE, 0xC2, 0x4A, 0x80, 0x68, 0xBE, 0xE8,
			0x2E, 0x00, 0xD0, 0xD1, 0x02, 0x9E, 0x7E, 0x57, 0x6E, 0xEC, 0x5D, 0x2D, 0x29, 0x80, 0x6F,
			0xAB, 0x93, 0xB8, 0xE6, 0x36, 0xCF, 0xEB, 0x31, 0xAE);

	/** "Genuine Adobe Flash Player 001" (30 bytes) + KEY_TAIL. */
	private static final byte[] PLAYER_KEY = concat(
			"Genuine Adobe Flash Player 001".getBytes(StandardCharsets.US_ASCII), KEY_TAIL);

	/** "Genuine Adobe Flash Media Server 001" (36 bytes) + KEY_TAIL. */
	private static final byte[] SERVER_KEY = concat(
			"Genuine Adobe Flash Media Server 001".getBytes(StandardCharsets.US_ASCII), KEY_TAIL);

	/** RFC 2409 group 2 (1024-bit MODP) prime, generator 2. */
	private static final BigInteger P = new BigInteger("FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD1"
			+ "29024E088A67CC74020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F14374FE1356D6D5"
			+ "1C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7EDEE386BFB5A899FA5AE9F24117C4B1FE6492866"
			+ "51ECE65381FFFFFFFFFFFFFFFF", 16);

	private static final BigInteger G = BigInteger.valueOf(2);

	private static final SecureRandom RANDOM = new SecureRandom();

	public static void main(final String[] args) throws Exception {
		final int listenPort = Integer.parseInt(args[0]);
		final int colon = args[1].lastIndexOf(':');
		final String host = args[1].substring(0, colon);
		final int port = Integer.parseInt(args[1].substring(colon + 1));
		try (ServerSocket server = new ServerSocket(listenPort, 50, InetAddress.getLoopbackAddress())) {
			System.out.println("RTMPE proxy listening on 127.0.0.1:" + listenPort);
			while (true) {
				final Socket client = server.accept();
				daemon(() -> serve(client, host, port));
			}
		}
	}

	private static void serve(final Socket client, final String host, final int port) {
		try (client; Socket target = new Socket(host, port)) {
			final DataInputStream in = new DataInputStream(client.getInputStream());
			final OutputStream out = client.getOutputStream();
			final int c0 = in.read();
			if (c0 != 6) {
				System.out.println("RTMPE proxy: unsupported C0 " + c0);
				return;
			}
			final byte[] c1 = read(in);
			final int scheme = validScheme(c1, Arrays.copyOf(PLAYER_KEY, 30));
			if (scheme < 0) {
				System.out.println("RTMPE proxy: C1 digest invalid in both schemes");
				return;
			}
			final byte[] clientPub = Arrays.copyOfRange(c1, dhOffset(c1, scheme), dhOffset(c1, scheme) + 128);
			final byte[] clientDigest = digestOf(c1, scheme);

			// Diffie-Hellman: our key pair and the shared secret, each 128 bytes big-endian
			final KeyPairGenerator kpg = KeyPairGenerator.getInstance("DH");
			kpg.initialize(new DHParameterSpec(P, G));
			final KeyPair pair = kpg.generateKeyPair();
			final byte[] serverPub = unsigned128(((DHPublicKey) pair.getPublic()).getY());
			final KeyAgreement agreement = KeyAgreement.getInstance("DH");
			agreement.init(pair.getPrivate());
			agreement.doPhase(KeyFactory.getInstance("DH").generatePublic(
					new DHPublicKeySpec(new BigInteger(1, clientPub), P, G)), true);
			final byte[] secret = unsigned128(new BigInteger(1, agreement.generateSecret()));

			// S1: time 0, version 3.5.1.1, our public key and digest placed by the client's scheme
			final byte[] s1 = random();
			Arrays.fill(s1, 0, 4, (byte) 0);
			System.arraycopy(bytes(3, 5, 1, 1), 0, s1, 4, 4);
			System.arraycopy(serverPub, 0, s1, dhOffset(s1, scheme), 128);
			final int s1Digest = digestOffset(s1, scheme);
			System.arraycopy(hmac(Arrays.copyOf(SERVER_KEY, 36), withoutDigest(s1, s1Digest)), 0, s1, s1Digest, 32);
			final byte[] serverDigest = digestOf(s1, scheme);

			// S2: random, its last 32 bytes signed with a key made from the client's C1 digest
			final byte[] s2 = random();
			sign(s2, hmac(SERVER_KEY, clientDigest));
			out.write(6);
			out.write(s1);
			out.write(s2);
			out.flush();

			// C2: signed by the client with a key made from our S1 digest
			final byte[] c2 = read(in);
			final byte[] c2Copy = c2.clone();
			sign(c2Copy, hmac(PLAYER_KEY, serverDigest));
			if (!MessageDigest.isEqual(c2, c2Copy)) {
				System.out.println("RTMPE proxy: C2 digest invalid");
				return;
			}

			// RC4: client->server keyed by HMAC(secret, server key), server->client by HMAC(secret,
			// client key), first 16 bytes; each keystream advanced by 1536 bytes
			final Cipher decrypt = rc4(Arrays.copyOf(hmac(secret, serverPub), 16));
			final Cipher encrypt = rc4(Arrays.copyOf(hmac(secret, clientPub), 16));

			plainHandshake(target);
			relay(client, target, decrypt, encrypt);
		} catch (IOException | GeneralSecurityException e) {
			System.out.println("RTMPE proxy: " + e);
		}
	}

	/** Client side of the plain RTMP handshake with the target server. */
	private static void plainHandshake(final Socket target) throws IOException {
		final OutputStream out = target.getOutputStream();
		final DataInputStream in = new DataInputStream(target.getInputStream());
		final byte[] c1 = random();
		Arrays.fill(c1, 0, 8, (byte) 0);
		out.write(3);
		out.write(c1);
		out.flush();
		in.readFully(new byte[1]);
		final byte[] s1 = read(in);
		read(in);
		out.write(s1);
		out.flush();
	}

	/** Copies client->target through decrypt and target->client through encrypt until either ends. */
	private static void relay(final Socket client, final Socket target, final Cipher decrypt,
			final Cipher encrypt) {
		final Thread up = daemon(() -> pump(client, target, decrypt));
		pump(target, client, encrypt);
		try {
			up.join();
		} catch (final InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private static void pump(final Socket from, final Socket to, final Cipher cipher) {
		final byte[] buf = new byte[8192];
		try {
			final InputStream in = from.getInputStream();
			final OutputStream out = to.getOutputStream();
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(cipher.update(buf, 0, n), 0, n);
				out.flush();
			}
		} catch (final IOException e) {
			// the other side closed
		}
		try {
			from.close();
			to.close();
		} catch (final IOException e) {
			// already closed
		}
	}

	/** The scheme (0 or 1) whose digest in the packet checks with the key, or -1. */
	private static int validScheme(final byte[] packet, final byte[] key) throws GeneralSecurityException {
		for (int scheme = 0; scheme < 2; scheme++) {
			final int offset = digestOffset(packet, scheme);
			if (MessageDigest.isEqual(digestOf(packet, scheme), hmac(key, withoutDigest(packet, offset)))) {
				return scheme;
			}
		}
		return -1;
	}

	/** Scheme 0: (sum of bytes 8..11) % 728 + 12; scheme 1: (sum of bytes 772..775) % 728 + 776. */
	private static int digestOffset(final byte[] p, final int scheme) {
		final int base = scheme == 0 ? 8 : 772;
		return sum4(p, base) % 728 + base + 4;
	}

	/** Scheme 0: (sum of bytes 1532..1535) % 632 + 772; scheme 1: (sum of bytes 768..771) % 632 + 8. */
	private static int dhOffset(final byte[] p, final int scheme) {
		return scheme == 0 ? sum4(p, 1532) % 632 + 772 : sum4(p, 768) % 632 + 8;
	}

	private static int sum4(final byte[] p, final int at) {
		return (p[at] & 0xff) + (p[at + 1] & 0xff) + (p[at + 2] & 0xff) + (p[at + 3] & 0xff);
	}

	private static byte[] digestOf(final byte[] p, final int scheme) {
		final int offset = digestOffset(p, scheme);
		return Arrays.copyOfRange(p, offset, offset + 32);
	}

	/** The packet less the 32 digest bytes at offset. */
	private static byte[] withoutDigest(final byte[] p, final int offset) {
		return concat(Arrays.copyOf(p, offset), Arrays.copyOfRange(p, offset + 32, p.length));
	}

	/** Puts HMAC(key, first 1504 bytes) into the last 32 bytes. */
	private static void sign(final byte[] p, final byte[] key) throws GeneralSecurityException {
		System.arraycopy(hmac(key, Arrays.copyOf(p, SIZE - 32)), 0, p, SIZE - 32, 32);
	}

	private static byte[] hmac(final byte[] key, final byte[] data) throws GeneralSecurityException {
		final Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(key, "HmacSHA256"));
		return mac.doFinal(data);
	}

	private static Cipher rc4(final byte[] key) throws GeneralSecurityException {
		final Cipher cipher = Cipher.getInstance("ARCFOUR");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "ARCFOUR"));
		cipher.update(new byte[SIZE]);
		return cipher;
	}

	private static byte[] unsigned128(final BigInteger value) {
		final byte[] raw = value.toByteArray();
		final byte[] out = new byte[128];
		final int n = Math.min(raw.length, 128);
		System.arraycopy(raw, raw.length - n, out, 128 - n, n);
		return out;
	}

	private static byte[] read(final DataInputStream in) throws IOException {
		final byte[] b = new byte[SIZE];
		in.readFully(b);
		return b;
	}

	private static byte[] random() {
		final byte[] b = new byte[SIZE];
		RANDOM.nextBytes(b);
		return b;
	}

	private static Thread daemon(final Runnable job) {
		final Thread t = new Thread(job);
		t.setDaemon(true);
		t.start();
		return t;
	}

	private static byte[] bytes(final int... values) {
		final byte[] b = new byte[values.length];
		for (int i = 0; i < values.length; i++) {
			b[i] = (byte) values[i];
		}
		return b;
	}

	private static byte[] concat(final byte[] a, final byte[] b) {
		final byte[] c = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}
}
