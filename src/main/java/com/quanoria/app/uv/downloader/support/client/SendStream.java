/*
 * Turns each block write into one RTMPT send request on the socket transport, encrypting in place
 * first when a cipher is set.
 */
package com.quanoria.app.uv.downloader.support.client;

import java.io.IOException;
import java.io.OutputStream;

import com.quanoria.app.uv.downloader.support.crypto.StreamCipher;

final class SendStream extends OutputStream { 
	
	/**
	 * Encryption instance.
	 */
	private StreamCipher encryption = null;
	
    final RtmptTransport transport;
    
	public SendStream(RtmptTransport transport) {
        this.transport = transport;
	}
	
	public void setEncryption(StreamCipher encryption) {
		this.encryption = encryption;
	}
	
	/**
	 * Only block writes are supported, since each write becomes a whole request.
	 */
	public void write(int b) {
		throw new IllegalArgumentException("TransportLayerRtmptSocket#write(int) method is not supported!");
	}

	public void write(byte t[], int offset, int length) throws IOException {
		if (encryption!=null) {
			// The caller's array holds ciphertext after this call.
			encryption.process(t, offset, t, offset, length);
		}
		this.transport.sendData(t, offset, length);
	}
	
	/**
	 * Nothing is buffered, so flush has nothing to do.
	 */
	public void flush() { }

}
