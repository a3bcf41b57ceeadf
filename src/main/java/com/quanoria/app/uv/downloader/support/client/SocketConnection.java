/*
 * Owns the TCP or TLS socket for the RTMPT transport and opens it lazily when a stream is first
 * requested. Its counting streams are made once and re-pointed at each new socket, so callers
 * holding them keep working across reconnects. With an HTTP proxy it connects to the proxy and
 * prefixes request paths with the target, making them absolute.
 */
package com.quanoria.app.uv.downloader.support.client;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

final class SocketConnection extends TransportConnection {
	
	/**
	 * Use SSL flag.
	 */
	private boolean useSsl;
	
	private final String host;
	
	private final int port;
	
	private Socket socket = null;
	
	/**
	 * Built with a null delegate; they work only after reconnect has set one.
	 */
	private CountingInputStream inputStream = null;

	private CountingOutputStream outputStream = null;
	
	/**
	 * Set only when an HTTP proxy is used.
	 */
	private String proxyPrefix = null;
	
	/**
	 * Consecutive failed reconnects; reset to zero after a success.
	 */
	private int connectAttempts = 0;
	
	final RtmptTransport transport;
	
	public SocketConnection(RtmptTransport transport, boolean useSsl, String host, int port) {
		super(transport);
	    this.transport = transport;
		this.useSsl = useSsl;
		this.host = host;
		this.port = port;
		this.inputStream = new CountingInputStream(transport, null);
		this.outputStream = new CountingOutputStream(transport, null);
	}

	public String getLocalHost() {
		// Empty host and port -1 before the first connect.
		return socket==null ? "" : socket.getLocalAddress().getHostName();
	}
	
	public int getLocalPort() {
		return socket==null ? -1 : socket.getLocalPort();
	} 
	
	public String getHost() {
		return host;
	}
	
	public int getPort() {
		return port;
	}
	
	/**
	 * Connects on first use, or when the socket never connected.
	 */
	public InputStream getInputStream() throws IOException {
		if (socket==null || !socket.isConnected()) {
			reconnect();
		}
		return inputStream;
	}
	
	public OutputStream getOutputStream() throws IOException {
		if (socket==null || !socket.isConnected()) {
			reconnect();
		}
		return outputStream;
	}
	
	public String resolvePath(String path) {
		return proxyPrefix==null ? path : proxyPrefix + path;
	}
	
	/**
	 * Does nothing when no socket is open. Each close step is tried separately so one failure does
	 * not stop the rest, and fresh streams without a delegate replace the closed ones.
	 */
	public void close() {
		if (socket==null) {
			return;
		}
		
		try {
			inputStream.close();
		} catch (Exception e) {
			;
		}

		try {
			outputStream.close();
		} catch (Exception e) {
			;
		}
		
		try {
			if (socket!=null) {
				socket.close();
			}
		} catch (Exception e) {
			;
		}
        
        inputStream = new CountingInputStream(transport, null);
        outputStream = new CountingOutputStream(transport, null);
        socket = null;
	}
	
	public void reconnect() throws IOException {
		// The sixth consecutive attempt throws, since the count is cleared only after a connect
		// succeeds.
		if (++connectAttempts>5) {
			throw new RtmptIOException(transport, "Reconnection failure: server connection is lost");
		}
		
        // close the current socket
        if (this.socket!=null) {
        	this.socket.close();
        }

		InputStream in = null;
		if (useSsl) {
			// An SSL socket's available() stays 0 until a read decodes a record, so the bytes that
			// wait on the TCP socket beneath it are counted as available too.
			final Socket tcp = new Socket(host, port);
			// Layers TLS over the plain socket; passing true makes closing the TLS socket close
			// the TCP socket as well.
			socket = ((SSLSocketFactory)SSLSocketFactory.getDefault()).createSocket(tcp, host, port, true);
			in = new FilterInputStream(socket.getInputStream()) {
				public int available() throws IOException {
					return Math.max(super.available(), tcp.getInputStream().available());
				}
			};
		} else {
			
			InetSocketAddress address = new InetSocketAddress(host, port);
            
			Proxy proxy = transport.getProxy();
            
			if (proxy.type()==Proxy.Type.HTTP) {
				address = (InetSocketAddress)proxy.address();
				// The proxy is reached by a direct socket; only the path prefix names the target.
				proxy = Proxy.NO_PROXY;
				proxyPrefix = "http://" + host + ":" + port;
			}
		
			// Other proxy types, such as SOCKS, are handled by the Socket itself.
			socket = new Socket(proxy);
			socket.connect(address);
		}
		
		// Prefers the wrapped TLS stream so its available() override is used.
		inputStream.setDelegate(in!=null ? in : socket.getInputStream());
		outputStream.setDelegate(socket.getOutputStream());
		connectAttempts = 0;
	}
	
}
