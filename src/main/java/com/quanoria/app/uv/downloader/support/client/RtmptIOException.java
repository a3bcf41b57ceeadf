/*
 * IOException thrown by the socket connection when reconnecting gives up, carrying the transport
 * it belongs to.
 */
package com.quanoria.app.uv.downloader.support.client;

import java.io.IOException;

final class RtmptIOException extends IOException { 
	
    private static final long serialVersionUID = 8001154821035270752L;

    final RtmptTransport transport;
    
	public RtmptIOException(RtmptTransport transport, String message) {
		super(message);
        this.transport = transport;
	}
	
}
