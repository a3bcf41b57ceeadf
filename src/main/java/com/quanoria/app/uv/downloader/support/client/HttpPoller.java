/*
 * Runs on a schedule and, on each run, takes the oldest HTTP connection queued by the transport,
 * reads its RTMPT reply and passes the body to the read listener. The reply's first byte sets the
 * transport's poll interval and the rest goes to the handler, decrypted when a cipher was set.
 * When the idle deadline has passed it queues an idle request so the server gets a chance to send
 * data.
 */
package com.quanoria.app.uv.downloader.support.client;

import java.io.InputStream;
import java.net.HttpURLConnection;

import com.quanoria.app.uv.downloader.support.crypto.StreamCipher;
import com.quanoria.app.uv.downloader.support.io.RCInputStream;
import com.quanoria.app.uv.downloader.support.io.BoundedInputStream;
import com.quanoria.app.uv.downloader.support.protocol.ReadListener;

final class HttpPoller implements Runnable { 

	private final ReadListener handler;
	
	private StreamCipher encryption;
	
    final HttpTransport transport;
    
	public HttpPoller(HttpTransport transport, ReadListener handler) {
        this.transport = transport;
		this.encryption = null;
		this.handler = handler; 
	}
	
	public void setEncryption(StreamCipher encryption) {
		this.encryption = encryption;
	}
	
	public void run() {
		// Null when no request is waiting; that run then reports empty data.
		HttpURLConnection connection = this.transport.connections.poll();
		try {
			final int length = connection==null ? 0 : connection.getContentLength();
			if (length>0) {
				InputStream in = connection.getInputStream();
				// The first body byte is the interval code, so the handler receives length-1
				// bytes; a 10-byte body gives 9.
				this.transport.pollInterval = RtmptCodec.decodeInterval(in.read());
				handler.onData(new BoundedInputStream(encryption==null ? in : new RCInputStream(in, encryption), length-1), length-1);
			} else {
				// An empty reply or an empty queue still notifies the handler, with zero bytes.
				handler.onData(null, 0);
			}
			
			// The idle reply's connection goes on the queue and is read by a later run.
			if (System.currentTimeMillis() > this.transport.idleDeadline) {
				this.transport.setConnection(this.transport.sendIdle());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			handler.onError(ex.getMessage());
		} finally {
			// Each connection serves one reply only and is released here even when the handler
			// throws.
			if (connection!=null) {
				connection.disconnect();
			}
		}		
	}
	
}
