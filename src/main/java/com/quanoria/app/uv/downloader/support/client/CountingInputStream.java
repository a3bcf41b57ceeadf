/*
 * Wraps an input stream and adds every byte actually returned by a read to the owning session's
 * bandwidth counter, leaving other calls to the delegate. setDelegate lets one instance survive
 * reconnects by pointing at each new socket stream.
 */
package com.quanoria.app.uv.downloader.support.client;

import java.io.IOException;
import java.io.InputStream;

public final class CountingInputStream extends InputStream { 
	
	private InputStream delegate = null;
    
    final TransportSession transport;
	
	public CountingInputStream(TransportSession transport, InputStream in) {
		this.transport = transport;
		this.delegate = in;
	}
	
	public void setDelegate(InputStream in) {
		this.delegate = in;
	}
	
	@Override
	public int available() throws IOException {
		return delegate.available();
	}
	
	@Override
	public int read() throws IOException {
		int b = delegate.read();
		// End of stream (-1) adds nothing.
		if (b>=0) {
			this.transport.bandwidth.addBytesIn(1);
		}
		return b;
	}
	
	@Override
	public int read(byte t[], int offset, int length) throws IOException {
		int len = delegate.read(t, offset, length);
		// Neither -1 nor a zero-length read is counted.
		if (len>0) {
			this.transport.bandwidth.addBytesIn(len);
		}
		return len;
	}
	
	@Override
	public void close() throws IOException {
		delegate.close();
	}

}
