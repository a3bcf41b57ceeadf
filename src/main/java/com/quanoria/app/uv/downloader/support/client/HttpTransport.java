/*
 * Carries an RTMPT session over HttpURLConnection, one POST per request. connect runs the
 * handshake (optional ident, open, idle), keeps the session id from the open reply and builds a
 * poller; start then applies any ciphers and schedules that poller at the I/O timeout period.
 * Outbound writes and idle requests each open a new connection whose reply is left on a shared
 * queue, and the poller drains the queue in order, so requests and replies pair up first in, first
 * out. close cancels polling, sends a close request and disconnects whatever is still queued.
 */
package com.quanoria.app.uv.downloader.support.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import com.quanoria.app.uv.downloader.support.crypto.StreamCipher;
import com.quanoria.app.uv.downloader.support.protocol.ReadListener;
import com.quanoria.app.uv.downloader.support.protocol.Transport;

public final class HttpTransport extends TransportSession implements Transport { 
	
	private final String scheme;
	
	private final String host;
	
	private final int port;
	
	/**
	 * Shared between writer threads and the poller thread, hence a concurrent queue.
	 */
	final Queue<HttpURLConnection> connections = new ConcurrentLinkedQueue<HttpURLConnection>();
	
	private HttpRequestStream requestStream = null;

	private ScheduledExecutorService scheduler = null;
	
	private ScheduledFuture pollFuture = null;
	
	private HttpPoller poller = null;
	
	private String sessionId = null;
	
	private int requestCount = 0;
	
	/**
	 * Milliseconds between idle requests, refreshed from each polled reply.
	 */
	int pollInterval = 100;
	
	/**
	 * Time after which the poller sends an idle request; every request pushes it forward.
	 */
	long idleDeadline = 0L;
	
	public HttpTransport(ScheduledExecutorService scheduler, Map properties, boolean secure, String host, int port) {
		super(secure ? "rtmps" : "rtmpt", properties);
		this.scheme = secure ? "https" : "http";
		this.host = host;
		this.port = port;
		this.scheduler = scheduler;
		this.requestStream = new HttpRequestStream(this);
	}
	
	/**
	 * Always "localhost" and -1, since no socket is held here.
	 */
	public String getRemoteHost() {
		return "localhost";
	}
	
	public int getRemotePort() {
		return -1;
	} 
	
	public String getHost() {
		return host;
	}
	
	public int getPort() {
		return port;
	}
	
	/**
	 * Must run before start, which uses the poller built here.
	 */
	public void connect(ReadListener handler) throws IOException {
        this.sessionId = handshake();
		poller = new HttpPoller(this, handler);
	}

	public void start() {
		if (getProperties().get("__use_encryption__")!=null) {
			poller.setEncryption((StreamCipher)getProperties().get("__encryption_in__"));
			requestStream.setEncryption((StreamCipher)getProperties().get("__encryption_out__"));
		}
		
		// The first run is immediate; the period is the I/O timeout, not pollInterval.
		pollFuture = scheduler.scheduleAtFixedRate(poller, 0, getIoTimeout(), TimeUnit.MILLISECONDS);
	}
	
	public InputStream getInputStream() {
		return new PollingResponseStream(this);
	}
	
	public OutputStream getOutputStream() {
		return requestStream;
	}
	
	/**
	 * A failed close request is ignored so the queued connections are still disconnected.
	 */
	public void close() {
		if (pollFuture!=null) {
			pollFuture.cancel(false);
		}
		try {
			readResponse(sendClose(), EMPTY_PAYLOAD, DEFAULT_TIMEOUT);
		} catch (IOException ioe) {
			;
		}
		for (HttpURLConnection pending; (pending = connections.poll())!=null; ) {
			pending.disconnect();
		}
		poller = null;
	}
	
	public void setConnection(HttpURLConnection connection) {
		this.connections.add(connection);
	}
	
	private String handshake() throws IOException {
		// Sets a first interval and deadline before any reply has reported one.
		this.idleDeadline = System.currentTimeMillis() + (pollInterval = RtmptCodec.decodeInterval(1));
		
        byte t[] = new byte[4096];
        try {
            if (isIdentEnabled()) {
                readResponse(sendIdent(2), t, DEFAULT_TIMEOUT);
            }
            
            // The trimmed open reply is the session id that later request paths carry.
            this.sessionId = readResponse(sendOpen(), t, DEFAULT_TIMEOUT);
            readResponse(sendIdle(), t, DEFAULT_TIMEOUT);
            
            return sessionId;
        } catch (IOException ex) {
            // Wraps any failure with host and port; the original exception is not kept as a cause.
            throw new IOException("Failed to connect to the '" + getHost() + ":" + getPort() + "' (" + ex.getMessage() + ")");
        }
    }
	
	/**
	 * Waits until the stream reports the whole body as available, checking every 20 ms, then reads
	 * it into t (grown when too small) and returns it trimmed. With no Content-Length (-1) the
	 * check always passes and everything up to end of stream is read. The connection is
	 * disconnected on return and on timeout.
	 */
	private String readResponse(HttpURLConnection connection, byte t[], long timeout) throws IOException {
		long start = System.currentTimeMillis();
		
		int len = connection.getContentLength();
		InputStream in = new CountingInputStream(this, connection.getInputStream());
		try {
			while (System.currentTimeMillis()-start < timeout) {
				if (in.available()>=len) {
					if (len<0) {
						return new String(in.readAllBytes()).trim();
					}
					if (len>t.length) {
						t = new byte[len];
					}
					in.readNBytes(t, 0, len);
					return new String(t, 0, len).trim();
				} else {
					try {
						Thread.sleep(20);
					} catch (Exception ex) {
						;
					}
				}
			}
		} finally {
			connection.disconnect();
		}
		
		throw new IOException("Connection timeout expired!");
	}
	
	private HttpURLConnection sendIdent(int flag) throws IOException { 
		return sendRequest("/fcs/ident" + flag);
	}

	private HttpURLConnection sendOpen() throws IOException {
		return sendRequest("/open/1");
	}
	
	/**
	 * Synchronized so each request gets its own counter value and the counter follows send order.
	 */
	synchronized HttpURLConnection sendData(byte t[], int offset, int length) throws IOException {
		return sendRequestWithRetry(RtmptCodec.buildPath("send", sessionId, requestCount++), t, offset, length);
	}
	
	final synchronized HttpURLConnection sendIdle() throws IOException {
		return sendRequest(RtmptCodec.buildPath("idle", sessionId, requestCount++));
	}
	
	private synchronized HttpURLConnection sendClose() throws IOException {
		return sendRequest(RtmptCodec.buildPath("close", sessionId, requestCount++));
	}

	/**
	 * Requests without a body still send one byte, the first of EMPTY_PAYLOAD.
	 */
	private HttpURLConnection sendRequest(String path) throws IOException {
		return sendRequestWithRetry(path, EMPTY_PAYLOAD, 0, 1);
	}

	/**
	 * Opens a new POST connection, writes the body through a counting stream and returns the
	 * connection with its reply unread. Any failure is swallowed, the connection dropped, and
	 * another try made after 500 ms until DEFAULT_TIMEOUT has passed since the first try.
	 */
	private HttpURLConnection sendRequestWithRetry(String path, byte t[], int offset, int length) throws IOException {
		
		long start = System.currentTimeMillis();
		
		while (true) {
			HttpURLConnection connection = (HttpURLConnection)new URL(scheme, getHost(), getPort(), path).openConnection(this.getProxy());
			connection.setDoInput(true);
			connection.setDoOutput(true);
			
			try { 
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Content-Type", "application/x-fcs");
				connection.setRequestProperty("User-Agent", "Shockwave Flash");
				connection.setRequestProperty("Host", getHost() + ":" + getPort());
				connection.setRequestProperty("Cache-Control", "no-cache");
				connection.setRequestProperty("Connection", "Keep-Alive");
				
				OutputStream out = new CountingOutputStream(this, connection.getOutputStream());
				out.write(t, offset, length);
				out.flush();
				// Each successful request postpones the next idle poll by one interval.
				idleDeadline = System.currentTimeMillis() + pollInterval;
				return connection;
			} catch (Exception ex) {
				;
			}
			
			connection.disconnect();
			
			try {
				Thread.sleep(500);
			} catch (Exception e) {
				;
			}

			if (System.currentTimeMillis()-start>=DEFAULT_TIMEOUT) {
				throw new IOException("Reconnection timeout is expired");
			}
		}
	}

}
