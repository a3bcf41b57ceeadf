/*
 * Carries an RTMPT session as hand-written HTTP requests over one persistent connection, either a
 * socket it opens or an existing Transport. connect builds the header block and runs the handshake
 * (optional ident, open, idle), keeping the session id; start applies any ciphers and schedules
 * the poll task. Outbound writes go through SendStream into numbered send requests, and replies
 * are read from the same connection through PollingInputStream or readResponse. A failed write is
 * retried, with reconnects, until DEFAULT_TIMEOUT.
 */
package com.quanoria.app.uv.downloader.support.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import com.quanoria.app.uv.downloader.support.crypto.StreamCipher;
import com.quanoria.app.uv.downloader.support.io.BufferOutputStream;
import com.quanoria.app.uv.downloader.support.protocol.ReadListener;
import com.quanoria.app.uv.downloader.support.protocol.Transport;

public final class RtmptTransport extends TransportSession implements Transport { 
	
	/**
	 * Package-private so PollingInputStream can read the connection's stream directly.
	 */
	TransportConnection connection = null;
	
	private SendStream sendStream = null;

	private ScheduledExecutorService executor = null;
	
	private ScheduledFuture pollFuture = null;
	
	private PollTask poller = null;
	
	private String sessionId = null;
	
	private int requestCount = 0;
	
	/**
	 * Milliseconds added to the current time to form idleDeadline; updated from the first byte of
	 * each polled reply.
	 */
	private int pollInterval = 100;
	
	long idleDeadline = 0L;
	
	/**
	 * Set once a request is written and cleared once a reply is read by readResponse.
	 */
	boolean awaitingResponse = false;
	
	/**
	 * Reused for requests whose body fits with 1024 bytes left over for the head.
	 */
	private byte[] sendBuffer = new byte[16384];

	private byte[] requestHeaders = null;
	
	/**
	 * Scratch space for header lines while looking for Content-Length.
	 */
	private byte[] receiveBuffer = new byte[1024];
	
	public RtmptTransport(ScheduledExecutorService executor, Map properties, boolean secure, String host, int port) {
		super(secure ? "rtmps" : "rtmpt", properties);
		this.connection = new SocketConnection(this, secure, host, port);
		this.executor = executor;
		this.sendStream = new SendStream(this);
	}
	
	/**
	 * Runs over an existing transport and passes the given counter to the session.
	 */
	public RtmptTransport(ScheduledExecutorService executor, Map properties, boolean secure, Transport connection, BandwidthCounter counter) {
		super(secure ? "rtmps" : "rtmpt", properties, counter);
		this.connection = new DelegatingConnection(this, connection);
		this.executor = executor;
		this.sendStream = new SendStream(this);
	}

	public String getRemoteHost() {
		return connection.getLocalHost();
	}
	
	public int getRemotePort() {
		return connection.getLocalPort();
	}
	
	public String getHost() {
		return connection.getHost();
	}
	
	public int getPort() {
		return connection.getPort();
	}
	
	/**
	 * Headers come first because every request written afterwards, including the handshake,
	 * appends them.
	 */
	public void connect(ReadListener handler) throws IOException {
		requestHeaders = RtmptHttpUtil.buildDefaultHeaders(getHost(), getPort(), "Shockwave Flash");
        handshake();
		poller = new PollTask(this, handler);
	}

	public void start() {
		if (getProperties().get("__use_encryption__")!=null) {
			poller.setEncryption((StreamCipher)getProperties().get("__encryption_in__"));
			sendStream.setEncryption((StreamCipher)getProperties().get("__encryption_out__"));
		}
		
		// The first run is immediate and later runs follow at the I/O timeout period.
		pollFuture = executor.scheduleAtFixedRate(poller, 0, getIoTimeout(), TimeUnit.MILLISECONDS);
	}
	
	public InputStream getInputStream() {
		return new PollingInputStream(this);
	}
	
	public OutputStream getOutputStream() {
		return sendStream;
	}
	
	/**
	 * Returns at once on a second call, because connection is null after the first. A failed close
	 * request is ignored so the connection still closes.
	 */
	public void close() {
		if (connection==null) {
			return;
		}
		if (pollFuture!=null) {
			pollFuture.cancel(false);
		}
		try {
			sendClose();
		} catch (IOException ioe) {
			;
		}
		if (connection!=null) {
			connection.close();
		}
		connection = null;
		pollFuture = null;
		executor = null;
	}
	
	/**
	 * Each request is followed by a blocking read of its reply, so handshake replies never reach
	 * the poll task.
	 */
	private String handshake() throws IOException {
		this.idleDeadline = System.currentTimeMillis() + (pollInterval = RtmptCodec.decodeInterval(1));
		
		try {
	        byte t[] = new byte[4096];
	        if (isIdentEnabled()) {
	        	sendIdent(2);
	        	readResponse(t, DEFAULT_TIMEOUT);
	        }
	        
	        sendOpen();
	        sessionId = readResponse(t, DEFAULT_TIMEOUT);
			
			sendIdle();
			readResponse(t, DEFAULT_TIMEOUT);
	        
			awaitingResponse = false;
			return sessionId;
		} catch (IOException ioe) {
			throw new IOException("Failed to connect to the '" + connection.getHost() + ":" + connection.getPort() + "'");
		}
	}
	
	/**
	 * Checks every 20 ms until bytes arrive, then parses the headers, reads exactly Content-Length
	 * bytes into t (growing it when needed) and returns them trimmed. Throws once timeout ms pass
	 * with nothing available.
	 */
	private String readResponse(byte t[], long timeout) throws IOException {
		long start = System.currentTimeMillis();
		
		while (System.currentTimeMillis()-start < timeout) {
			InputStream in = connection.getInputStream();
			if (in.available()>0) {
				int len = RtmptHttpUtil.readContentLength(in, receiveBuffer);
				if (len<0) {
					throw new IOException("Invalid content length: " + len);
				}
				if (len>t.length) {
					t = new byte[len];
				}
				in.readNBytes(t, 0, len);
				awaitingResponse = false;
				return new String(t, 0, len).trim();
			} else {
				try {
					Thread.sleep(20);
				} catch (Exception ex) {
					;
				}
			}
		}
		
		throw new IOException("Connection timeout expired!");
	}
	
    /**
     * Used for polled replies: the first payload byte is the interval code, so a length of 5
     * consumes that byte and returns 4. A zero or missing length returns 0 and reads nothing more.
     */
    int readResponseLength(InputStream in) throws IOException {
        final int len = RtmptHttpUtil.readContentLength(in, receiveBuffer);
        if (len <= 0) {
            return 0;
        } 
		pollInterval = RtmptCodec.decodeInterval(in.read());
		return len-1;
    }
    
	private void sendIdent(int ident) throws IOException { 
		sendRequest("/fcs/ident" + ident);
	}

	private void sendOpen() throws IOException {
		sendRequest("/open/1");		
	}
	
	/**
	 * Synchronized so concurrent sends and idles get distinct, ordered counters and their bytes do
	 * not interleave on the connection.
	 */
	final synchronized void sendData(byte t[], int offset, int len) throws IOException {
		sendRequestWithRetry(RtmptCodec.buildPath("send", sessionId, this.requestCount++), t, offset, len);
	}
	
	final synchronized void sendIdle() throws IOException {
		sendRequest(RtmptCodec.buildPath("idle", sessionId, requestCount++));
	}
	
	private synchronized void sendClose() throws IOException {
		sendRequest(RtmptCodec.buildPath("close", sessionId, requestCount++));
	}

	/**
	 * Requests without a body still carry one byte, the first of EMPTY_PAYLOAD.
	 */
	private void sendRequest(String path) throws IOException {
		sendRequestWithRetry(path, EMPTY_PAYLOAD, 0, 1);
	}

	/**
	 * Write failures are swallowed and retried every 250 ms. A socket connection reconnects
	 * between tries; its exception after five failed attempts is outside the try and ends the loop
	 * at once. Otherwise the loop gives up after DEFAULT_TIMEOUT.
	 */
	private void sendRequestWithRetry(String path, byte t[], int offset, int len) throws IOException {
		long start = System.currentTimeMillis();
		
		while (true) {
			try {
				writeRequest(connection.getOutputStream(), connection.resolvePath(path), t, offset, len);
				awaitingResponse = true;
				break;
			} catch (Exception ex) {
				;
			}
			
			try {
				Thread.sleep(250);
			} catch (Exception e) {
				;
			}
			
			if (connection instanceof SocketConnection) {
				((SocketConnection)connection).reconnect();
			}
			
			if (System.currentTimeMillis()-start>=DEFAULT_TIMEOUT) {
				throw new IOException("Reconnection timeout is expired");
			}
		}
	}
	
	private void writeRequest(OutputStream out, String path, byte t[], int offset, int len) throws IOException {
		// Head and body are assembled first so the request goes out in one write. Bodies under
		// 15360 bytes reuse sendBuffer; a 20000-byte body gets a new 21024-byte array, with 1024
		// bytes reserved for the head.
		byte[] buffer = len<sendBuffer.length-1024 ? sendBuffer : new byte[len+1024];
		BufferOutputStream cos = new BufferOutputStream(buffer);
		RtmptHttpUtil.writeHttpRequest(cos, path, requestHeaders, len);
		cos.write(t, offset, len);
		cos.flush();
		out.write(buffer, 0, cos.getLength());
		out.flush();		
		// Pushes the next idle poll one interval past this request.
		idleDeadline = System.currentTimeMillis() + pollInterval;
	}
	
}
