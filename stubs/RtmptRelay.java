/*
 * Test/dev stand-in, not part of the product: an RTMPT relay in front of an RTMP server, because no
 * package that the registries serve provides an RTMPT server.
 *
 * It is an HTTP/1.1 server on 127.0.0.1 that answers the RTMPT requests (POST /fcs/ident2, /open/1,
 * /send/ID/N, /idle/ID/N, /close/ID/N). Each tunnel session opens its own TCP connection to the target
 * RTMP server; the bodies of /send are written to it, and every /send and /idle reply carries one
 * interval byte followed by the bytes that the target has sent since the last reply. Requests on one
 * connection are answered in order (pipelining); a new connection per request works as well.
 *
 * Start (JDK 17, single-file source launch, no build):
 *   java stubs/RtmptRelay.java <listenPort> <targetHost:targetPort> [<keystore.p12> <password>]
 * Port 0 picks a free port. Once listening it prints "RTMPT relay listening on 127.0.0.1:PORT".
 *
 * With a keystore it serves RTMPT over TLS 1.2 (rtmps). Make the key pair at run time and never
 * commit it, e.g.
 *   keytool -genkeypair -alias relay -keyalg RSA -dname CN=localhost -ext SAN=dns:localhost,ip:127.0.0.1
 *           -validity 2 -storetype PKCS12 -keystore relay.p12 -storepass secret
 * A Java client trusts it with -Djavax.net.ssl.trustStore=relay.p12
 * -Djavax.net.ssl.trustStorePassword=secret; rtmpdump does not check the certificate.
 */

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import javax.net.ServerSocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

public final class RtmptRelay {

	/** How long an /idle or /send reply waits for target bytes when none are buffered. */
	static final long HOLD_MS = 50;

	/** A session that sees no request for this long is closed. */
	static final long IDLE_LIMIT_MS = 60000;

	static final Map<String, Session> sessions = new ConcurrentHashMap<>();

	static String targetHost;

	static int targetPort;

	public static void main(String[] args) throws Exception {
		if (args.length != 2 && args.length != 4) {
			System.err.println("usage: java RtmptRelay.java <listenPort> <targetHost:targetPort>"
					+ " [<keystore.p12> <password>]");
			System.exit(2);
		}
		int colon = args[1].lastIndexOf(':');
		targetHost = args[1].substring(0, colon);
		targetPort = Integer.parseInt(args[1].substring(colon + 1));
		ServerSocketFactory factory = ServerSocketFactory.getDefault();
		if (args.length == 4) {
			char[] password = args[3].toCharArray();
			KeyStore keys = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(args[2])) {
				keys.load(in, password);
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keys, password);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(kmf.getKeyManagers(), null, null);
			factory = context.getServerSocketFactory();
		}
		ServerSocket server = factory.createServerSocket(Integer.parseInt(args[0]), 50,
				InetAddress.getByName("127.0.0.1"));
		if (server instanceof SSLServerSocket) {
			// rtmpdump (librtmp with GnuTLS) crashes on the JDK's TLS 1.3 post-handshake messages
			((SSLServerSocket) server).setEnabledProtocols(new String[] { "TLSv1.2" });
		}
		System.out.println("RTMPT relay listening on 127.0.0.1:" + server.getLocalPort());
		startDaemon(RtmptRelay::reapIdleSessions);
		while (true) {
			Socket client = server.accept();
			startDaemon(() -> serve(client));
		}
	}

	static void startDaemon(Runnable task) {
		Thread thread = new Thread(task);
		thread.setDaemon(true);
		thread.start();
	}

	/** Reads the requests of one client connection and answers them in order. */
	static void serve(Socket client) {
		try (client) {
			client.setTcpNoDelay(true);
			InputStream in = new BufferedInputStream(client.getInputStream());
			OutputStream out = client.getOutputStream();
			for (String line; (line = readLine(in)) != null; ) {
				if (line.isEmpty()) {
					continue;
				}
				String[] request = line.split(" ");
				int length = 0;
				for (String header; (header = readLine(in)) != null && !header.isEmpty(); ) {
					int colon = header.indexOf(':');
					if (colon > 0 && header.substring(0, colon).trim().equalsIgnoreCase("Content-Length")) {
						length = Integer.parseInt(header.substring(colon + 1).trim());
					}
				}
				byte[] body = in.readNBytes(length);
				if (body.length < length) {
					break;
				}
				handle(request.length > 1 ? request[1] : "", body, in, out);
			}
		} catch (IOException e) {
			// the client has gone; its sessions end on /close or when they stay idle
		}
	}

	static void handle(String path, byte[] body, InputStream next, OutputStream out) throws IOException {
		String[] parts = path.split("/");
		String command = parts.length > 1 ? parts[1] : "";
		Session session = parts.length > 2 ? sessions.get(parts[2]) : null;
		if (path.startsWith("/fcs/ident")) {
			reply(out, 200, new byte[0]);
		} else if (command.equals("open")) {
			Socket target;
			try {
				target = new Socket(targetHost, targetPort);
				target.setTcpNoDelay(true);
			} catch (IOException e) {
				System.err.println("RTMPT relay: cannot reach " + targetHost + ":" + targetPort + ": " + e);
				reply(out, 502, new byte[0]);
				return;
			}
			session = new Session(target);
			sessions.put(session.id, session);
			startDaemon(session::pump);
			reply(out, 200, (session.id + "\n").getBytes(StandardCharsets.ISO_8859_1));
		} else if (session == null) {
			reply(out, 404, new byte[0]);
		} else if (command.equals("send") || command.equals("idle")) {
			reply(out, 200, session.exchange(command.equals("send") ? body : null, next));
		} else if (command.equals("close")) {
			session.close();
			reply(out, 200, new byte[] { 0 });
		} else {
			reply(out, 404, new byte[0]);
		}
	}

	static void reply(OutputStream out, int status, byte[] body) throws IOException {
		String reason = status == 200 ? "OK" : status == 404 ? "Not Found" : "Bad Gateway";
		String head = "HTTP/1.1 " + status + " " + reason + "\r\n"
				+ "Content-Type: application/x-fcs\r\n"
				+ "Content-Length: " + body.length + "\r\n"
				+ "Connection: Keep-Alive\r\n"
				+ "Cache-Control: no-cache\r\n\r\n";
		ByteArrayOutputStream buffer = new ByteArrayOutputStream(head.length() + body.length);
		buffer.writeBytes(head.getBytes(StandardCharsets.ISO_8859_1));
		buffer.writeBytes(body);
		out.write(buffer.toByteArray());
		out.flush();
	}

	/** One line without its CR LF, or null at the end of the stream. */
	static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != '\n') {
			if (b < 0) {
				return line.size() == 0 ? null : line.toString(StandardCharsets.ISO_8859_1);
			}
			if (b != '\r') {
				line.write(b);
			}
		}
		return line.toString(StandardCharsets.ISO_8859_1);
	}

	static void reapIdleSessions() {
		while (true) {
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				return;
			}
			for (Session session : sessions.values()) {
				if (System.currentTimeMillis() - session.lastRequest > IDLE_LIMIT_MS) {
					session.close();
				}
			}
		}
	}

	/** One tunnel session: its TCP connection to the target and the bytes not yet sent back. */
	static final class Session {

		final String id = Long.toHexString(ThreadLocalRandom.current().nextLong() >>> 1);

		final Socket target;

		final ByteArrayOutputStream pending = new ByteArrayOutputStream();

		boolean ended = false;

		int interval = 1;

		long requests = 0;

		volatile long lastRequest = System.currentTimeMillis();

		Session(Socket target) {
			this.target = target;
			System.err.println("RTMPT relay: session " + id + " opened");
		}

		/** Copies the target's bytes into pending until the target ends. */
		void pump() {
			byte[] buffer = new byte[16384];
			try {
				InputStream in = target.getInputStream();
				for (int n; (n = in.read(buffer)) >= 0; ) {
					synchronized (this) {
						pending.write(buffer, 0, n);
						notifyAll();
					}
				}
			} catch (IOException e) {
				// closed
			}
			synchronized (this) {
				ended = true;
				notifyAll();
			}
		}

		/**
		 * Writes data (if any) to the target and gives the reply body: the interval byte and the bytes
		 * that came from the target. With none buffered it waits up to HOLD_MS, but not once another
		 * request of this session has come in (here or, pipelined, on the same connection).
		 */
		byte[] exchange(byte[] data, InputStream next) throws IOException {
			long request;
			synchronized (this) {
				request = ++requests;
				lastRequest = System.currentTimeMillis();
				notifyAll();
			}
			if (data != null && data.length > 0) {
				try {
					synchronized (target) {
						target.getOutputStream().write(data);
						target.getOutputStream().flush();
					}
				} catch (IOException e) {
					close();
				}
			}
			byte[] reply;
			boolean done;
			synchronized (this) {
				long until = System.currentTimeMillis() + HOLD_MS;
				while (pending.size() == 0 && !ended && request == requests && next.available() == 0
						&& System.currentTimeMillis() < until) {
					try {
						wait(5);
					} catch (InterruptedException e) {
						break;
					}
				}
				interval = pending.size() > 0 ? 1 : interval == 1 ? 3 : Math.min(9, interval * 2 - 1);
				byte[] received = pending.toByteArray();
				pending.reset();
				reply = new byte[1 + received.length];
				reply[0] = (byte) interval;
				System.arraycopy(received, 0, reply, 1, received.length);
				done = ended;
			}
			if (done) {
				close();
			}
			return reply;
		}

		void close() {
			if (sessions.remove(id, this)) {
				System.err.println("RTMPT relay: session " + id + " closed");
			}
			try {
				target.close();
			} catch (IOException e) {
				// already closed
			}
			synchronized (this) {
				ended = true;
				notifyAll();
			}
		}
	}
}
