/*
 * Tests the byte streams the client transports rest on, with no server process and only an
 * in-process HTTP server in the last test. The RC4 streams are compared with the JDK's ARCFOUR
 * cipher under the same key, and the bounded stream is checked at its limit. The RTMPT tests feed
 * prepared HTTP replies to RtmptTransport and PollTask through an overriding connection, and let
 * HttpTransport talk to a com.sun HttpServer that echoes what was sent.
 */
package com.quanoria.app.uv.downloader.support.client;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.sun.net.httpserver.HttpServer;
import com.quanoria.app.uv.downloader.support.crypto.StreamCipher;
import com.quanoria.app.uv.downloader.support.io.BoundedInputStream;
import com.quanoria.app.uv.downloader.support.io.RCInputStream;
import com.quanoria.app.uv.downloader.support.io.RCOutputStream;
import com.quanoria.app.uv.downloader.support.protocol.NullReadListener;

/** The streams the transports rest on: RC4 against the JDK's, the bounded view, and RTMPT replies read as PollTask and HttpTransport read them. */
class TransportStreamsTest {
	static final byte[] KEY = "0123456789abcdef".getBytes(US_ASCII);

	/**
	 * Byte i is i*7 cut to 8 bits, so byte 40 is 280 & 0xFF = 24; each call builds an equal array,
	 * which the later comparisons rely on.
	 */
	static byte[] plain(int size) {
		final byte[] b = new byte[size];
		for (int i = 0; i < size; i++) b[i] = (byte) (i * 7);
		return b;
	}

	static byte[] jdkRc4(byte[] plain) throws Exception {
		final Cipher rc4 = Cipher.getInstance("ARCFOUR");
		rc4.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "ARCFOUR"));
		return rc4.doFinal(plain);
	}

	@Test
	void cipherStreamsMatchTheJdkRc4() throws Exception {
		final byte[] plain = plain(1000), expected = jdkRc4(plain);
		final ByteArrayOutputStream sent = new ByteArrayOutputStream();
		final RCOutputStream out = new RCOutputStream(sent, new StreamCipher(KEY));
		// Writing one byte, then 599, then 400 uses both the single-byte and the array path; the
		// result equals one JDK pass only if the key stream carries on across calls.
		out.write(plain[0]);
		out.write(plain, 1, 599);
		out.write(plain, 600, 400);
		assertArrayEquals(expected, sent.toByteArray());
		// A fresh plain(1000) is the reference, so this shows encryption did not overwrite the
		// caller's array.
		assertArrayEquals(plain(1000), plain, "the caller's bytes stay plain");

		// One cipher per direction, a new wrapper per reply: the key stream runs on from one to the next.
		final StreamCipher cipher = new StreamCipher(KEY);
		final InputStream wire = new ByteArrayInputStream(expected);
		final byte[] got = new byte[1000];
		final RCInputStream first = new RCInputStream(wire, cipher);
		got[0] = (byte) first.read();
		assertEquals(299, first.readNBytes(got, 1, 299));
		// The second wrapper decrypts bytes 300 to 999 because it shares the cipher, whose key
		// stream has already moved on by 300 bytes.
		assertEquals(700, new RCInputStream(wire, cipher).readNBytes(got, 300, 700));
		assertArrayEquals(plain, got);
	}

	@Test
	void boundedStreamStopsAtItsLimit() throws IOException {
		final InputStream under = new ByteArrayInputStream(new byte[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 });
		// With a limit of 6 over 10 bytes: read gives byte 0, the array read gives 1 to 3, skip
		// covers 4 and 5 and returns 2 instead of 100, and after that every call reports the end.
		final BoundedInputStream bounded = new BoundedInputStream(under, 6);
		assertEquals(6, bounded.available());
		assertEquals(0, bounded.read());
		final byte[] b = new byte[10];
		assertEquals(3, bounded.read(b, 0, 3));
		assertEquals(2, bounded.skip(100), "skip stops at the limit");
		assertEquals(0, bounded.available());
		assertEquals(-1, bounded.read());
		assertEquals(-1, bounded.read(b, 0, 10));
		// The new view starts where the first one stopped and hands out bytes 6 and 7, which
		// leaves 8 next in the underlying stream.
		assertEquals(2, new BoundedInputStream(under, 2).read(b, 0, 10), "a read stops at the limit");
		assertEquals(8, under.read(), "the rest stays in the underlying stream");
	}

	/**
	 * Content-Length is the only thing that marks where one reply ends, since all replies follow
	 * each other in one stream.
	 */
	static void reply(ByteArrayOutputStream server, byte[] body) throws IOException {
		server.write(("HTTP/1.1 200 OK\r\nContent-Type: application/x-fcs\r\nContent-Length: " + body.length
				+ "\r\nConnection: Keep-Alive\r\n\r\n").getBytes(US_ASCII));
		server.write(body);
	}

	/**
	 * Builds a poll body of one interval byte followed by data[from..to); poll(9, e, 0, 150) is
	 * 151 bytes and starts with 9.
	 */
	static byte[] poll(int interval, byte[] data, int from, int to) {
		final byte[] body = new byte[1 + to - from];
		body[0] = (byte) interval;
		System.arraycopy(data, from, body, 1, to - from);
		return body;
	}

	@Test
	void rtmptRepliesAreReadOneAtATime() throws Exception {
		final byte[] plain = plain(500), encrypted = jdkRc4(plain);
		final ByteArrayOutputStream server = new ByteArrayOutputStream(), requests = new ByteArrayOutputStream();
		reply(server, "session1\n".getBytes(US_ASCII)); // open
		reply(server, new byte[] { 1 }); // idle
		reply(server, poll(9, encrypted, 0, 150)); // two polls in one stream: interval byte, then RTMP bytes
		reply(server, poll(33, encrypted, 150, 500));
		final InputStream replies = new FilterInputStream(new ByteArrayInputStream(server.toByteArray())) {
			// As a socket gives a reply that came in several segments: a few bytes per read.
			@Override public int read(byte[] b, int off, int len) throws IOException { return super.read(b, off, Math.min(len, 4)); }
		};
		// No socket is opened: the connection is replaced before connect, so requests go to a
		// buffer and replies come from the prepared bytes.
		final RtmptTransport transport = new RtmptTransport(null, new HashMap(), false, "localhost", 1);
		transport.connection = new TransportConnection(transport) {
			@Override public InputStream getInputStream() { return replies; }
			@Override public OutputStream getOutputStream() { return requests; }
		};
		transport.connect(new NullReadListener());
		final String sent = requests.toString(US_ASCII);
		assertTrue(sent.startsWith("POST /open/1 HTTP/1.1\r\n"), sent);
		// After the open reply the transport sends an idle request for session1, taken from the
		// open reply without its newline, with sequence 0; the zero byte just before it ends the
		// open request.
		assertTrue(sent.contains("\r\n\r\n\0POST /idle/session1/0 HTTP/1.1\r\n"), sent);

		final ByteArrayOutputStream received = new ByteArrayOutputStream();
		final PollTask task = new PollTask(transport, new NullReadListener() {
			@Override public void onData(InputStream in, int length) {
				try {
					// The listener asks for one byte more than announced; readNBytes stops at the
					// reply's end, so extra bytes would only appear if a read ran into the next
					// reply.
					assertEquals(length, in.available());
					received.writeBytes(in.readNBytes(length + 1));
				} catch (IOException e) {
					throw new AssertionError(e);
				}
			}
		});
		// Both polls go through this one cipher, so the second poll's 350 bytes decrypt with the
		// key stream carried on from byte 150.
		task.setEncryption(new StreamCipher(KEY));
		// The expected intervals are 20 times the interval bytes: 9 gives 180 ms and 33 gives 660
		// ms.
		for (int interval : new int[] { 180, 660 }) {
			transport.awaitingResponse = true;
			// The deadline is reset so the check below sees the value that sendIdle set.
			transport.idleDeadline = Long.MAX_VALUE;
			task.run();
			// The interval byte sets the poll interval, which times the next idle request.
			final long before = System.currentTimeMillis();
			transport.sendIdle();
			assertTrue(transport.idleDeadline >= before + interval && transport.idleDeadline <= System.currentTimeMillis() + interval);
		}
		// All 500 bytes arriving in order show that both replies were split correctly, even though
		// the stream returns at most 4 bytes per read.
		assertArrayEquals(plain, received.toByteArray());
	}

	@Test
	void pollTaskPassesAnIoErrorToTheListener() {
		final RtmptTransport transport = new RtmptTransport(null, new HashMap(), false, "localhost", 1);
		transport.connection = new TransportConnection(transport) {
			// The connection's input fails the way a refused connect does, and run must hand the
			// message to onError instead of throwing.
			@Override public InputStream getInputStream() throws IOException { throw new ConnectException("Connection refused"); }
		};
		final String[] error = { null };
		new PollTask(transport, new NullReadListener() {
			@Override public void onError(String message) { error[0] = message; }
		}).run();
		assertEquals("Connection refused", error[0]);
	}

	@Test
	@Timeout(30)
	void httpTransportReadsTheReplyOfEverySend() throws Exception {
		// An RTMPT server on loopback that echoes each send's body after the interval byte.
		final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// open returns the session line, send echoes its body after interval byte 1, and any other
		// path returns only the interval byte.
		server.createContext("/", exchange -> {
			final byte[] body = exchange.getRequestBody().readAllBytes();
			final String path = exchange.getRequestURI().getPath();
			final byte[] reply = path.startsWith("/open/") ? "session1\n".getBytes(US_ASCII)
					: path.startsWith("/send/") ? poll(1, body, 0, body.length) : new byte[] { 1 };
			exchange.sendResponseHeaders(200, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		server.start();
		try {
			final HttpTransport transport = new HttpTransport(null, new HashMap(), false, "127.0.0.1", server.getAddress().getPort());
			transport.connect(new NullReadListener());
			// Two sends before the replies are read: neither reply may be lost.
			transport.getOutputStream().write("ab".getBytes(US_ASCII), 0, 2);
			transport.getOutputStream().write("cd".getBytes(US_ASCII), 0, 2);
			final InputStream in = transport.getInputStream();
			final ByteArrayOutputStream received = new ByteArrayOutputStream();
			// The loop reads while available is positive, so it gets abcd only if the replies to
			// both sends are queued in order.
			for (int n; (n = in.available()) > 0; ) received.writeBytes(in.readNBytes(n));
			assertEquals("abcd", received.toString(US_ASCII));
		} finally {
			// stop(0) shuts the server down without waiting, and the finally block makes that
			// happen even when an assertion fails.
			server.stop(0);
		}
	}
}
