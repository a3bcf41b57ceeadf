/*
 * Base connection for RtmptTransport, with defaults that subclasses override: empty host, port -1,
 * null streams, paths unchanged and a close that does nothing.
 */
package com.quanoria.app.uv.downloader.support.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class TransportConnection { 
	
    final RtmptTransport owner;
    
	public TransportConnection(RtmptTransport owner) {
        this.owner = owner;
	}

	public String getLocalHost() {
		return "";
	}
	
	public int getLocalPort() {
		return -1;
	} 
	
	public String getHost() {
		return "";
	}
	
	public int getPort() {
		return -1;
	}
	
	public InputStream getInputStream() throws IOException {
		return null;
	}
	
	public OutputStream getOutputStream() throws IOException {
		return null;
	}
	
	/**
	 * Returns the path unchanged; SocketConnection prepends a proxy prefix instead.
	 */
	public String resolvePath(String path) {
		return path;
	}
	
	public void close() {
	}
	
}
