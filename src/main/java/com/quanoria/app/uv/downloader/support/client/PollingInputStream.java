/*
 * Exposes RTMPT replies on the socket transport as a stream: available parses the headers of a
 * waiting reply and returns its payload size, and reads then come from that connection stream.
 * When nothing is waiting it sends an idle request at most once per 40 ms so the server can
 * answer.
 */
package com.quanoria.app.uv.downloader.support.client;

import java.io.IOException;
import java.io.InputStream;

final class PollingInputStream extends InputStream { 
	
	private InputStream pending = null;
	
	private long lastPollTime = 0L;
	
	final RtmptTransport transport;

	public PollingInputStream(RtmptTransport transport) {
		this.transport = transport;
	}
	
	/**
	 * Call available and get a positive count before reading, because read uses the stream saved
	 * here.
	 */
	public int available() throws IOException {
		InputStream in = transport.connection.getInputStream();
		
		if (in.available()>0) {
			int length = transport.readResponseLength(in);
			pending = in;
			return length;
		} 
		
		long now = System.currentTimeMillis();
		// The first empty check only starts the clock; idle requests begin from the second.
		if (lastPollTime == 0L) {
		    lastPollTime = now;
		} else if (now-lastPollTime>=40L) {
		    lastPollTime = now;
		    transport.sendIdle();
		}
		
		return 0;
	}
	
	public int read() throws IOException {
		return pending.read();
	}
	
	public int read(byte t[], int offset, int length) throws IOException {
		return pending.read(t, offset, length);
	}
	
}
