/*
 * Adapts an existing Transport to the connection shape RtmptTransport expects, so RTMPT requests
 * travel over that transport's streams instead of a socket opened here. Every call forwards to the
 * wrapped transport.
 */
package com.quanoria.app.uv.downloader.support.client;

import java.io.InputStream;
import java.io.OutputStream;

import com.quanoria.app.uv.downloader.support.protocol.Transport;

final class DelegatingConnection extends TransportConnection { 
	
	private Transport connection;
	
    final RtmptTransport transport;
    
	public DelegatingConnection(RtmptTransport transport, Transport connection) {
        super(transport);
        this.transport = transport;
		this.connection = connection;
	}

	/**
	 * Returns the wrapped transport's remote host, so RtmptTransport.getRemoteHost, which asks for
	 * the local host, reports that remote host; the port works the same way.
	 */
	public String getLocalHost() {
		return connection.getRemoteHost();
	}
	
	public int getLocalPort() {
		return connection.getRemotePort();
	} 
	
	public String getHost() {
		return connection.getHost();
	}
	
	public int getPort() {
		return connection.getPort();
	}
	
	public InputStream getInputStream() {
		return connection.getInputStream();
	}
	
	public OutputStream getOutputStream() {
		return connection.getOutputStream();
	}
	
	/**
	 * The reference is dropped after closing, so this wrapper cannot be used again.
	 */
	public void close() {
		connection.close();
		connection = null;
	}
	
}
