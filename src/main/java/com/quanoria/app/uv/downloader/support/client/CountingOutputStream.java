/*
 * Wraps an output stream and adds each written byte count to the owning session's bandwidth
 * counter; setDelegate lets the same instance follow a new socket after a reconnect.
 */
package com.quanoria.app.uv.downloader.support.client;

import java.io.IOException;
import java.io.OutputStream;

public final class CountingOutputStream extends OutputStream { 
	
    private OutputStream delegate = null;
    
    final TransportSession transport;
    
	public CountingOutputStream(TransportSession transport, OutputStream out) {
        this.transport = transport;
		this.delegate = out;
	}
	
	public void setDelegate(OutputStream out) {
		this.delegate = out;
	}
	
	@Override
	public void write(int b) throws IOException {
		delegate.write(b);
		// Counted only after the delegate write returns, so a write that throws adds nothing.
		this.transport.bandwidth.addBytesOut(1);
	}
	
	@Override
	public void write(byte t[], int offset, int length) throws IOException {
		delegate.write(t, offset, length);
		// Adds the requested length, since OutputStream.write either writes all of it or throws.
		this.transport.bandwidth.addBytesOut(length);
	}
	
	@Override
	public void flush() throws IOException {
		delegate.flush();
	}
	
	@Override
	public void close() throws IOException {
		delegate.close();
	}

}
